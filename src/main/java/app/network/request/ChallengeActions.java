/*
 * Three lowercase action strings, matched only by exact, case-sensitive equals.
 */
package app.network.request;

public interface ChallengeActions {

    String CHALLENGE_ACTION = "challenge";
    String INITIAL_ACTION = "initial";
    String ROTATE_ACTION = "rotate";
}
