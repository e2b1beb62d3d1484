package gmin.app.lib.modcsappcommon;

import java.util.ArrayList;

/**
 * Recipients of one message run: names, phone numbers and message texts, aligned by index.
 */
public class ContactList {

    private final ArrayList<String> names;
    private final ArrayList<String> numbers;
    private final ArrayList<String> texts;

    public ContactList(ArrayList<String> names, ArrayList<String> numbers, ArrayList<String> texts) {
        this.names = names;
        this.numbers = numbers;
        this.texts = texts;
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public ArrayList<String> getNumbers() {
        return numbers;
    }

    public ArrayList<String> getTexts() {
        return texts;
    }
}
