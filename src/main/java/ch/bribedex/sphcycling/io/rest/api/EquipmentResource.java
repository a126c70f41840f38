/*
 * Declares JSON operations on equipment data: a POST upload of an EquipmentListRest, a GET
 * download, and a DELETE. Upload and delete both answer with UploadAllResponse.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.EquipmentListRest;
import ch.bribedex.sphcycling.io.rest.model.EquipmentResponse;
import ch.bribedex.sphcycling.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public interface EquipmentResource {
    @Post("json")
    UploadAllResponse upload(EquipmentListRest equipmentListRest);

    @Get("json")
    EquipmentResponse download();

    @Delete("json")
    UploadAllResponse delete();
}
