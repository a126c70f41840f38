/*
 * Jackson writes the four fields under the snake_case keys given on each getter and setter, so the
 * posted body uses first_name and last_name while the Java names stay camel case.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A new account as posted to the register endpoint; the email is also the login name.
 */
public class Register {
    /**
     * Every field starts null until its setter is called.
     */
    private String email;
    private String password;
    private String firstName;
    private String lastName;

    /**
     * Getter and setter carry the same key, so reading and writing a Register use one JSON name.
     */
    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonProperty("password")
    public void setPassword(String password) {
        this.password = password;
    }

    @JsonProperty("first_name")
    public String getFirstName() {
        return firstName;
    }

    @JsonProperty("first_name")
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @JsonProperty("last_name")
    public String getLastName() {
        return lastName;
    }

    @JsonProperty("last_name")
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
