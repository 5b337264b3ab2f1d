package x5;

/**
 * An address line of the deregister token payload. The deregister flow always sends the address
 * list empty, so this type carries no fields.
 */
public class AddressEntry {
}
