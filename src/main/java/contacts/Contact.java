/*
 * Both values are set once by the constructor and only read afterwards. Either may be null, since
 * the constructor does not check them.
 */
package contacts;

/**
 * One phone-book entry: display name and phone number.
 */
public class Contact {

    private String name;
    private String phone;

    public Contact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
