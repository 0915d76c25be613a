/*
 * Exposes order endpoints under /orders: listing by status, creating from the request body, and
 * fetching one order by id. Each returns its own inputs as text.
 */
package com.dorvemex.sonic.esb.example;

import com.dorvemex.sonic.esb.connect.annotation.SonicConnect;

import javax.ws.rs.GET;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Exposed service: Sonic ESB receives the orders over HTTP.
 */
@SonicConnect(name = "orders", baseUrl = "http://localhost:8080/shop", tags = "shop,orders",
        springConfigFilePath = "orders-spring.xml")
@Path("/orders")
public class OrderResource {

    @GET
    public String list(@QueryParam("status") String status) {
        return status;
    }

    @POST
    public String create(String order) {
        return order;
    }

    @GET
    @Path("/{id:[0-9]+}")
    public String get(@PathParam("id") long id, @MatrixParam("version") int version) {
        return id + ";" + version;
    }
}
