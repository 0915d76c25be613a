/*
 * Stores a conversion rate as text, set through setRate, and multiplies amounts by it. convertEach
 * applies the single-amount conversion to each element of an array.
 */
package com.dorvemex.sonic.esb.example;

import com.dorvemex.sonic.esb.pojo.annotation.InitParameter;
import com.dorvemex.sonic.esb.pojo.annotation.Operation;
import com.dorvemex.sonic.esb.pojo.annotation.SonicPOJO;

/**
 * SonicPOJO service type converting amounts between currencies.
 */
@SonicPOJO(name = "CurrencyConverter", displayName = "Currency converter", description = "Converts amounts")
public class CurrencyConverter {

    @InitParameter(description = "Rate of one unit of the target currency", defaultValue = "1.0", required = true)
    private String rate;

    @InitParameter(displayName = "Rate service key", password = true)
    private String apiKey;

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Operation(description = "Converts one amount", outputName = "converted")
    public double convert(double amount) {
        // The rate string is parsed again on every call, so a rate that is not a number throws
        // NumberFormatException here. For example, rate "1.5" and amount 10 give 15.0.
        return amount * Double.parseDouble(rate);
    }

    @Operation(name = "convertAll", description = "Converts several amounts", contentType = "text/xml")
    public double[] convertEach(double[] amounts, String currency) {
        // The result has the same length and order as the input, and an empty array gives an empty
        // result.
        double[] converted = new double[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            converted[i] = convert(amounts[i]);
        }
        return converted;
    }
}
