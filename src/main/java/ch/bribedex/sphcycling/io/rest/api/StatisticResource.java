/*
 * Declares one JSON GET operation that returns a StatisticResponse and takes no body.
 */
package ch.bribedex.sphcycling.io.rest.api;

import ch.bribedex.sphcycling.io.rest.model.StatisticResponse;

import org.restlet.resource.Get;

public interface StatisticResource {
    @Get("json")
    StatisticResponse download();
}
