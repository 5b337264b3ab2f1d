/*
 * Two-digit codes stored as Strings, so matching uses equals, not numeric comparison.
 */
package app.network.request;

public interface ServiceCodes {
    String CODE_51 = "51";
    String CODE_52 = "52";
    String CODE_53 = "53";
    String CODE_54 = "54";

    String CODE_55 = "55";

    String CODE_56 = "56";

}
