/*
 * Declares one JSON GET operation, login, which takes no body.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.LoginResponse;

import org.restlet.resource.Get;

public interface LoginResource {
    @Get("json")
    LoginResponse login();
}
