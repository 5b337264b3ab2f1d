package credential;

/**
 * A token group of the unload credential payload. The unload flow always sends the group list
 * empty, so this type carries no fields.
 */
public class TokenGroup {
}
