/*
 * Holds one promotion's fields as public values, with dates kept as strings.
 */
package com.zenrira.ecabdriverapp.Model;

public class PromotionResponse {

    public int id;

    public String title;

    public String description;

    public String type;

    public String expiry_date;

    public String image_url;

    public boolean is_active;

    public String created_at;

    public String updated_at;

}
