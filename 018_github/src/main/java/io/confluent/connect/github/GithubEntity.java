/*
 * Lists the repository resources the connector reads. Each constant's lower-case form is its
 * external name, and toEnum maps such a name back.
 */
package io.confluent.connect.github;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The GitHub resources of a repository that the connector can read. The lower-case name is the
 * value of {@code github.resources}, the partition suffix and the default topic name.
 */
public enum GithubEntity {
  ASSIGNEES,
  COLLABORATORS,
  COMMITS,
  ISSUES,
  COMMENTS,
  PULL_REQUESTS,
  REVIEWS,
  REVIEW_COMMENTS,
  RELEASES,
  STARGAZERS;

  /**
   * Resources whose entries carry no update time (users, and releases that are told apart by
   * their content), so they are never skipped as already saved.
   */
  public static final Set<GithubEntity> NO_DATE_UPDATED =
      Collections.unmodifiableSet(EnumSet.of(ASSIGNEES, COLLABORATORS, STARGAZERS, RELEASES));

  /**
   * @param name the resource name in any case, e.g. "pull_requests"
   * @return the constant
   * @throws IllegalArgumentException if no constant has that name
   */
  public static GithubEntity toEnum(String name) {
    // Trimming and upper-casing with the root locale lets " Pull_Requests " match PULL_REQUESTS
    // whatever the default locale is; an unknown name makes valueOf throw.
    return valueOf(name.trim().toUpperCase(Locale.ROOT));
  }

  @Override
  public String toString() {
    // The root locale keeps the external form stable, e.g. review_comments.
    return name().toLowerCase(Locale.ROOT);
  }
}
