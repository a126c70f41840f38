/*
 * Declares one JSON POST operation that sends a Register body and returns a RegisterResponse.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.Register;
import ch.bribedex.sphcycling.io.rest.model.RegisterResponse;

import org.restlet.resource.Post;

public interface RegisterResource {
    @Post("json")
    public RegisterResponse register(Register register);
}
