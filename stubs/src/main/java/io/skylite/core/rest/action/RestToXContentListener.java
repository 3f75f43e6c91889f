/* Stand-in for the host: answers a REST channel with the response as JSON (200), or the failure as an error. */
package io.skylite.core.rest.action;

import io.skylite.common.action.ActionListener;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestResponse;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

public class RestToXContentListener<Response extends ToXContentObject> implements ActionListener<Response> {
    private final RestChannel channel;

    public RestToXContentListener(RestChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onResponse(Response response) {
        try {
            channel.sendResponse(new RestResponse(200, response.toXContent(new XContentBuilder(), ToXContent.EMPTY_PARAMS).toString()));
        } catch (Exception e) {
            onFailure(e);
        }
    }

    @Override
    public void onFailure(Exception e) {
        channel.sendResponse(RestResponse.error(e));
    }
}
