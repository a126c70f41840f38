/*
 * Declares a single JSON GET operation, download, returning a CheckUpdatesResponse.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.CheckUpdatesResponse;

import org.restlet.resource.Get;

public interface CheckUpdatesResource {
    @Get("json")
    CheckUpdatesResponse download();
}
