/*
 * Declares JSON POST, GET and DELETE operations for sessions, with a SessionListRest as the upload
 * body and a SessionResponse from download.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.SessionListRest;
import ch.bribedex.sphcycling.io.rest.model.SessionResponse;
import ch.bribedex.sphcycling.io.rest.model.UploadAllExtendedResponse;
import ch.bribedex.sphcycling.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public interface SessionResource {
    /**
     * Upload answers with UploadAllExtendedResponse instead of the UploadAllResponse returned by
     * delete.
     */
    @Post("json")
    UploadAllExtendedResponse upload(SessionListRest sessionListRest);

    @Get("json")
    SessionResponse download();

    @Delete("json")
    UploadAllResponse delete();
}
