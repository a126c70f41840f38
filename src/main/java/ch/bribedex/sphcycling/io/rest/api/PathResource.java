/*
 * Declares JSON POST, GET and DELETE operations for paths. Upload sends a PathListRest wrapping
 * PathRest items, and upload and delete share the UploadAllResponse reply type.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.PathListRest;
import ch.bribedex.sphcycling.io.rest.model.PathResponse;
import ch.bribedex.sphcycling.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public interface PathResource {
    @Post("json")
    UploadAllResponse upload(PathListRest pathListRest);

    @Get("json")
    PathResponse download();

    @Delete("json")
    UploadAllResponse delete();
}
