/*
 * Declares JSON POST, GET and DELETE operations for session models. The POST body is a
 * SessionModelListRest, and both upload and delete answer with UploadAllResponse.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.SessionModelListRest;
import ch.bribedex.sphcycling.io.rest.model.SessionModelResponse;
import ch.bribedex.sphcycling.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public interface SessionModelResource {
    @Post("json")
    UploadAllResponse upload(SessionModelListRest sessionModelListRest);

    @Get("json")
    SessionModelResponse download();

    @Delete("json")
    UploadAllResponse delete();
}
