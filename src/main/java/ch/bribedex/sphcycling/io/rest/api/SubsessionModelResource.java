/*
 * Declares JSON POST, GET and DELETE operations for subsession models. The POST body is a
 * SubsessionModelListRest, and both upload and delete reply with UploadAllResponse.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.SubsessionModelListRest;
import ch.bribedex.sphcycling.io.rest.model.SubsessionModelResponse;
import ch.bribedex.sphcycling.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public interface SubsessionModelResource {
    @Post("json")
    UploadAllResponse upload(SubsessionModelListRest subsessionModelListRest);

    @Get("json")
    SubsessionModelResponse download();

    @Delete("json")
    UploadAllResponse delete();
}
