/*
 * The list starts empty, so getPeople on a new instance returns an empty list until setPeople
 * replaces it.
 */
package p5;

import java.util.ArrayList;

/**
 * The list of people kept as JSON under PF_PEOPLE_DETAILS.
 */
public class PeopleData {
    private ArrayList<PersonEntry> people = new ArrayList<>();

    public PeopleData() {
    }

    public ArrayList<PersonEntry> getPeople() {
        return people;
    }

    public void setPeople(ArrayList<PersonEntry> people) {
        this.people = people;
    }
}
