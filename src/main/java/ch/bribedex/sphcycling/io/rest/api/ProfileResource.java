/*
 * Declares a JSON POST that uploads a ProfileReduced and a JSON GET that downloads the profile. It
 * declares no DELETE operation.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.ProfileDownloadResponse;
import ch.bribedex.sphcycling.io.rest.model.ProfileReduced;
import ch.bribedex.sphcycling.io.rest.model.ProfileUploadResponse;

import org.restlet.resource.Get;
import org.restlet.resource.Post;

public interface ProfileResource {
    @Post("json")
    ProfileUploadResponse upload(ProfileReduced profileReduced);

    @Get("json")
    ProfileDownloadResponse download();
}
