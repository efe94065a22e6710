/*
 * Stand-in for the Facebook SDK's GraphRequestBatch (the real SDK can't be had here): runs its
 * GraphRequests one after the other and answers with their responses in the order they were added.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestBatch {

    private final List<GraphRequest> requests = new ArrayList<>();

    public GraphRequestBatch() {
    }

    public final boolean add(GraphRequest request) {
        return requests.add(request);
    }

    public final List<GraphResponse> executeAndWait() {
        List<GraphResponse> responses = new ArrayList<>();
        for (GraphRequest request : requests) {
            responses.add(request.executeAndWait());
        }
        return responses;
    }
}
