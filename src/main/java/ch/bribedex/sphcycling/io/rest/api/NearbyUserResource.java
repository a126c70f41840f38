/*
 * Declares one JSON GET operation returning a NearbyUserResponse; it takes no arguments.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.NearbyUserResponse;

import org.restlet.resource.Get;

public interface NearbyUserResource {
    @Get("json")
    NearbyUserResponse download();
}
