package app.network.model;

import java.io.Serializable;

/**
 * Wraps a Reference together with display text and an active flag.
 */
public class ReferenceHolder implements Serializable {
    /**
     * Null until setReference is called, so callers of getReference must handle null.
     */
    public Reference reference;
    public boolean active;
    public String title;
    public String subtitle;
    public String code;
    public String message;

    /**
     * Title and subtitle start empty. Code and message stay null until they are set.
     */
    public ReferenceHolder() {
        active = false;
        title = "";
        subtitle = "";
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Reference getReference() {
        return reference;
    }

    /**
     * Defaults to false.
     */
    public boolean isActive() {
        return active;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * message and code have setters but no getters and are read through the public fields.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }
}
