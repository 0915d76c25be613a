/*
 * Describes the customer service's HTTP interface through JAX-RS annotations. search sends name
 * and limit as query parameters, and orders puts the id in the path, year as a matrix parameter on
 * that segment, and status in the query.
 */
package com.dorvemex.sonic.esb.example;

import com.dorvemex.sonic.esb.connect.annotation.SonicConnect;
import com.progress.sonic.esb.camel.XQInitContextAware;

import javax.ws.rs.GET;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Client service: Sonic ESB invokes the customer service over HTTP.
 */
@SonicConnect(name = "customers", baseUrl = "http://localhost:8081/crm", tags = "crm", client = true)
@Path("/customers")
public class CustomerClient implements XQInitContextAware {

    @GET
    public String search(@QueryParam("name") String name, @QueryParam("limit") int limit) {
        return null;
    }

    @GET
    @Path("/{id}/orders")
    public String orders(@PathParam("id") String id, @MatrixParam("year") int year,
            @QueryParam("status") String status) {
        return null;
    }
}
