/*
 * Declares JSON POST, GET and DELETE operations for tests. Upload takes a TestListRest, download
 * returns a TestResponse, and upload and delete reply with UploadAllResponse.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.TestListRest;
import ch.bribedex.sphcycling.io.rest.model.TestResponse;
import ch.bribedex.sphcycling.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public interface TestResource {
    @Post("json")
    UploadAllResponse upload(TestListRest testListRest);

    @Get("json")
    TestResponse download();

    @Delete("json")
    UploadAllResponse delete();
}
