package app.network.request;

/**
 * The interface contains different party types
 */
public interface PartyTypes {
    /**
     * These are exact string values, so changing their case changes the value that any receiver
     * sees.
     */
    String personType = "PERSON";
    String entityType = "ENTITY";
}
