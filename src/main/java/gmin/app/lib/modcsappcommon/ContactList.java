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
        this.names = names != null ? names : new ArrayList<String>();
        this.numbers = numbers != null ? numbers : new ArrayList<String>();
        this.texts = texts != null ? texts : new ArrayList<String>();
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
