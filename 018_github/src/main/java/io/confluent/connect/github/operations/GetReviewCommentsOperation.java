package io.confluent.connect.github.operations;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.GithubParserUtil;
import io.confluent.connect.operations.Operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Operation to retrieve pull request comments
 */
public class GetReviewCommentsOperation extends GithubOperation {

    public GetReviewCommentsOperation(
        GithubOperationContext context,
        Map<String, ?> offset
    ) {
        super(
            context,
            GithubEntity.REVIEW_COMMENTS,
            getUrl(context, offset),
            offset
        );

        // The etag saved in the offset is sent as If-None-Match, so the server can answer with no
        // body when nothing changed since that page was read.
        String etag = etag(offset);
        if (etag != null) {
            addRequestHeader(IF_NONE_MATCH, etag);
        }
    }

    /**
     * Copy constructor for the next page, which also adds the given request headers.
     *
     * @param original the operation from which this should be copied
     * @param headers additional request headers to include
     */
    protected GetReviewCommentsOperation(
        GetReviewCommentsOperation original,
        Map<String, String> headers
    ) {
        // The next page reuses this parser and starts from the offset of the last record. Its URL
        // is the one set in createNextOperations just before this runs.
        super(
            original.context,
            original.name,
            original.result().nextPageUrl(),
            original.result().offsetFromLastRecord(),
            original.responseParser()
        );
        headers.forEach(this::addRequestHeader);
    }

    private static String getUrl(
        GithubOperationContext context,
        Map<String, ?> offset
    ) {
        // A since value from the stored offset wins. The configured since is used only when there
        // is no stored offset.
        String since = since(offset);
        if (since == null) {
            since = GithubParserUtil.getIsoString(context.config().since());
        }

        Map<String, String> params = new HashMap<>();
        params.put("since", since);
        // Sorting by updated ascending puts the latest updated_at last in each page, which
        // createNextOperations uses as the next since.
        params.put("sort", "updated");
        params.put("direction", "asc");
        params.put("per_page", String.valueOf(RESULTS_PER_PAGE));

        return GithubParserUtil.addQueryParams(String.format("%s/repos/%s/pulls/comments",
            context.baseUrl(),
            context.repository()
        ),  params);
    }

    /**
     * Creates the get more comments operation to get next page
     * @param offsets the offsets for this operation
     * @param operations the list of operations to hold newly created operations
     */
    @Override
    protected void createNextOperations(
        Map<String, ?> offsets,
        List<Operation<GithubOperationContext>> operations
    ) {
        GithubOperationResult result = result();
        Map<String, String> headers = new HashMap<>();
        // Set the etag to parse next page
        headers.put(IF_NONE_MATCH, result.etag());
        // Add since to the next URL so that the next API calls return data updated after the
        // updated_at time of the last processed comment.
        int lastIndex = result.response().size() - 1;
        // An empty page keeps urlPath unchanged, so the same query is repeated.
        if (lastIndex >= 0) {
            String since = result.response().get(lastIndex)
                .path("updated_at")
                .textValue();
            result.setNextPageUrl(GithubParserUtil.addQueryParam(
                urlPath,
                "since",
                since
            ));
        } else {
            result.setNextPageUrl(urlPath);
        }

        // Another request is always scheduled after the request interval, even after an empty
        // page, so polling never ends.
        operations.add(
            new GetReviewCommentsOperation(
                this,
                headers
            ).setDelay(context.config().requestInterval())
        );

    }
}
