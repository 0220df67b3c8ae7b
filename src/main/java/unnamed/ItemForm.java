/*
 * Builds an input form from a FormDefinition and later turns the user's entries into message text.
 * The constructor appends a title item; then, for each section, it appends a section title and,
 * per row, a TextField for textbox fields or an exclusive ChoiceGroup for choice fields, while
 * constant rows add no item. buildResult walks an ActionEntry's tokens and replaces "$code" and
 * "$<field>" tokens with the message code or the entered values. To find a field's items, it uses
 * locateField, which maps a field name to positions in that same layout. Commands go to the shared
 * SmartMessageController instance, and setValue switches between the attach and remove-attach
 * commands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ItemForm extends Form {

    private Displayable previousScreen;

    /**
     * Template built while items are created: each constant row adds its constant, and every other
     * row adds "$" plus the field name, each followed by a space.
     */
    private String outputText = "";

    private FormDefinition definition;

    private boolean isDefault = false;

    private String value;

    public ItemForm(FormDefinition fd,
                    Displayable previousScreen) {
        // The form title comes from the controller's current message, so that message must be set
        // before a form is built.
        super(SmartMessageController.currentMessage.getTitle());
        this.previousScreen = previousScreen;
        this.definition = fd;
        StringItem titleItem =
                new StringItem("", fd.getTitle() + "\n",
                               StringItem.PLAIN);

        titleItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        titleItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                             Font.SIZE_SMALL));

        append(titleItem);
        populateForm(fd);

        addCommand(SmartMessageController.sendCommand);
        addCommand(SmartMessageController.cancelCommand);

        if (fd.isSubmittable()) {
            addCommand(SmartMessageController.attachCommand);
        }

        if (SmartMessageController.currentMessage.getAccount().getCount() ==
            1) {
            addCommand(SmartMessageController.deleteCommand);
        }

        setCommandListener(SmartMessageController.instance);
    }

    private void populateForm(FormDefinition fd) {

        Item[] items = this.createItems(fd);

        for (int i = 0; i < items.length; i++) {
            this.append(items[i]);
        }

        // True when the trimmed template equals the definition's sentinel; a definition with only
        // the constant "HELP" gives "HELP ", which matches a sentinel of "HELP".
        isDefault =
           (outputText.trim().equals(definition.getSentinel())) ? true : false;
    }

    private Item[] createItems(FormDefinition fd) {
        Vector items = fd.getSections();
        Vector forms = new Vector();
        int size = items.size();
        for (int idx = 0; idx < size; idx++) {
            addSection((FormSection)items.elementAt(idx), forms);
        }
        Item[] oItems = new Item[forms.size()];
        forms.copyInto(oItems);
        return oItems;
    }


    /**
     * The loop runs once per row of the section's single field, so a textbox with count 3 yields
     * three identical TextFields and adds "$name " three times to outputText.
     */
    public void addSection(FormSection fsection, Vector forms) {
        StringItem titleItem =
                new StringItem("", fsection.getTitle() + "\n",
                               StringItem.PLAIN);

        titleItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        titleItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                             Font.SIZE_SMALL));
        forms.addElement(titleItem);
        SectionField field = fsection.getField();
        Item item = null;
        int count = field.getCount();
        String type = null;

        for (int idx = 0; idx < count; idx++) {
            item = null;
            if (field != null)
                type = field.getType();
            if (type != null) {
                if (type.equals("constant")) {
                    if (field.getConstant() != null)
                        outputText = outputText + field.getConstant() + " ";
                } else {
                    outputText = outputText + "$" + field.getName() + " ";
                    if (type.equals("textbox")) {
                        // Mode 0 is TextField.ANY, used for any value type other than number and
                        // phonenumber.
                        int mode = 0;
                        if (field.getValueType().equals("number"))
                            mode = TextField.NUMERIC;
                        else if (field.getValueType().equals("phonenumber"))
                            mode = TextField.PHONENUMBER;

                        item = new TextField("", // title
                                "", // value
                                2048, // capacity
                                mode); // style
                    } else {
                        // Any type containing "choice" counts, and its options come from the
                        // bracketed list inside the type string.
                        if (type.indexOf("choice") > -1) {
                            String[] choices = parseChoices(type);
                            item = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE,
                                                   choices, null);
                        }
                    }
                }
            }
            if (item != null) {
                item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                forms.addElement(item);
            }
        }
    }

    /**
     * Takes the text between the first '[' and the first ']' and splits it on commas without
     * trimming: "choice[Yes,No]" gives "Yes" and "No", "choice[a, b]" gives "a" and " b", and
     * "choice[]" gives one empty string.
     */
    private String[] parseChoices(String temp) {
        String choiceText = temp.substring(temp.indexOf('[') + 1,
                                              temp.indexOf(']'));
        int comma = -1;
        Vector options = new Vector();
        while ((comma = choiceText.indexOf(',')) > -1) {
            options.addElement(choiceText.substring(0, comma));
            choiceText = choiceText.substring(comma + 1);
        }
        options.addElement(choiceText);
        String[] sOptions = new String[options.size()];
        options.copyInto(sOptions);
        return sOptions;
    }

    /**
     * Each term becomes an ITEM command of priority 1; the listener is set again so the controller
     * receives these commands too.
     */
    public void addCommands(String[] terms) {
        for (int i = 0; i < terms.length; i++) {
            this.addCommand(new Command(terms[i], Command.ITEM, 1));
        }
        this.setCommandListener(SmartMessageController.instance);
    }

    /**
     * @return Returns the previousScreen.
     */
    public Displayable getPreviousScreen() {
        return previousScreen;
    }

    public boolean isSubmittable() {
        return true;
    }

    /**
     * Example: with the values "Pay", "$amt", "to", "$code", where amt is a one-row textbox
     * holding 20, the result is "Pay 20 to " followed by the message code. The code gets no
     * trailing space, while every other token does, and an empty value list gives "".
     */
    public String buildResult(ActionEntry ae) {
        Vector sections = definition.getSections();
        Vector fieldValues = ae.getValues();
        int[] fields = collectTypes(sections);
        int size = fieldValues.size();
        int[] wordInfo;
        int index = 0;
        String result = "";
        if (size == 0)
            return result;
        String temp = "";
        for (int i = 0; i < size; i++) {
            temp = fieldValues.elementAt(i).toString();
            // Only a token that starts with '$' and names code or a field of this form is
            // replaced; any other token, such as "$5", is copied as plain text.
            int dollarIndex = temp.indexOf('$');
            if (dollarIndex == 0 && (temp.toLowerCase().equals("$code")
                    || locateField(sections, temp.substring(1))[1] > 0)) {
                temp = temp.substring(1);
                if (temp.toLowerCase().equals("code"))
                    result +=
                            SmartMessageController.currentMessage.getCode();
                else {
                    wordInfo = locateField(sections, temp);
                    result += (formatValues(wordInfo) + " ");
                    // skip the values covered by this field
                    i += (wordInfo[1] - 1);
                    index += 1;
                }
            } else
                result += (temp + " ");
        }
        return result;
    }

    /**
     * Joins the values of fieldInfo[1] consecutive items starting at form index fieldInfo[0],
     * space separated, e.g. "a", "", "b" give "a  b" after trim of the ends only.
     */
    private String formatValues(int[] fieldInfo) {
        // Every item of the field is read with the same type code fieldInfo[2].
        int max = fieldInfo[1];
        String multValue = "";
        for (int idx = 0; idx < max; idx++) {
            multValue += (" " + readItemValue(fieldInfo[2], fieldInfo[0] + idx));
        }
        return multValue.trim();
    }

    /***
     * @param sections
     * @param temp
     * @return - an array containing [0] position of the field's first item in the form,
     *                               [1] number of items of the field,
     *                               [2] type of the field
     */
    private int[] locateField(Vector sections, String temp) {
        // Walks the sections mirroring the form layout: one position for the section title, then
        // one per item. Constant sections add no item, unnamed input sections one per row.
        int cumulative = 0;
        // Example: sections "name" (textbox, one row), then "amt". The name section brings the
        // count to 2 (title plus row). amt's title makes it 3, and the match adds 1 to give 4,
        // amt's first item, since form index 0 holds the form title. With no match, the count and
        // type are 0, and [0] is the position after the last section.
        int[] fieldInfo = new int[3];
        int item_count = 0;
        int type = 0;
        int size = sections.size();
        for (int idx = 0; idx < size; idx++) {

            FormSection section = (FormSection)sections.elementAt(idx);

            //Value starts with a form title
            cumulative++;
            String item_name = section.getField().getName();
            String item_type = section.getField().getType();
            if (item_name != null && !item_name.equals("") &&
                item_type.equals("constant") == false) {
                // Names are compared exactly against the trimmed token, and constant sections are
                // never matched.
                if (item_name.equals(temp.trim())) {
                    cumulative++;

                    item_count = section.getField().getCount();
                    type = getFieldType(section.getField());

                    break;
                }
                cumulative += section.getField().getCount();
            } else
                cumulative += item_type.equals("constant") ? 0 : section.getField().getCount();
        }
        fieldInfo[0] = cumulative;
        fieldInfo[1] = item_count;
        fieldInfo[2] = type;
        return fieldInfo;
    }

    /**
     * Codes: 1 constant, 2 textbox, 3 any type containing "choice", 4 for null or anything else;
     * the type is trimmed before comparing.
     */
    private int getFieldType(SectionField field) {
        String field_type = field.getType();
        int type = 4;
        if (field_type != null) {
            if (field_type.trim().equals("constant")) {
                type = 1;
            } else if (field_type.trim().equals("textbox")) {
                type = 2;
            } else if (field_type.trim().indexOf("choice") > -1) {
                type = 3;
            }
        }
        return type;
    }

    /**
     * Reads form item base as the kind given by info. Code 1 treats the item as a section title
     * and returns the constant of the constant section with that title; 2 reads a TextField's
     * string, 3 the selected ChoiceGroup entry, and 4 gives "". Newlines become spaces and the
     * ends are trimmed.
     */
    private String readItemValue(int info, int base) {
        String value = "";
        Item ii = get(base);
        switch (info) {
        case 1:
            //label
            StringItem si = (StringItem)ii;
            value = si.getText();
            Vector sections = definition.getSections();
            int size = sections.size();
            for (int idx = 0; idx < size; idx++) {
                FormSection section = (FormSection)sections.elementAt(idx);
                if (section.getTitle() != null)
                    if ((section.getTitle() + "\n").equals(value) &&
                        section.getField().getType().equals("constant")) {
                        String constant = section.getField().getConstant();
                        if (constant == null)
                            constant = "";
                        return constant.replace('\n', ' ').trim();
                    }
            }
            break;
        case 2:
            //text
            TextField ti = (TextField)ii;
            value = ti.getString();
            break;
        case 3:
            ChoiceGroup cg = (ChoiceGroup)ii;
            int selected = cg.getSelectedIndex();
            value = cg.getString(selected);
            break;
        case 4:
            value = "";
            break;
        }
        return value.replace('\n', ' ').trim();
    }

    /**
     * Lists a type code per position: a leading 4, then per row 1 for constants and 4 for null
     * types. Textbox and choice sections put one 4 before their first row, then 2 or 3 per row,
     * and a type matching none of these adds nothing.
     */
    private int[] collectTypes(Vector sections) {
        int size = sections.size();
        Vector types = new Vector();
        types.addElement(new Integer(4));
        for (int idx = 0; idx < size; idx++) {

            FormSection section = (FormSection)sections.elementAt(idx);
            //For each row, assuming there's a field
            SectionField field = section.getField();
            String field_type = field.getType();
            int row_count = field.getCount();
            boolean titleAdded = false;
            for (int i = 0; i < row_count; i++) {
                if (field_type == null) {
                    types.addElement(new Integer(4));
                } else if (field_type.trim().equals("constant")) {
                    types.addElement(new Integer(1));
                } else if (field_type.trim().equals("textbox")) {
                    if (!titleAdded) {
                        types.addElement(new Integer(4));
                        titleAdded = true;
                    }
                    types.addElement(new Integer(2));
                } else if (field_type.trim().indexOf("choice") > -1) {
                    if (!titleAdded) {
                        types.addElement(new Integer(4));
                        titleAdded = true;
                    }
                    types.addElement(new Integer(3));

                }
            }

        }
        int count = types.size();
        int[] typeIds = new int[count];
        for (int idx = 0; idx < count; idx++) {
            typeIds[idx] = ((Integer)types.elementAt(idx)).intValue();
        }
        return typeIds;
    }

    /**
     * @return Returns the definition.
     */
    public FormDefinition getDefinition() {
        return definition;
    }

    /**
     * @return Returns the value.
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value The value to set.
     */
    public void setValue(String value) {
        // On a submittable definition, removing both commands before adding one keeps exactly one
        // of them: null offers attach, any other value offers remove-attach. Otherwise only the
        // value changes.
        this.value = value;
        if (definition.isSubmittable() && value == null) {
            this.removeCommand(SmartMessageController.removeAttachCommand);
            this.removeCommand(SmartMessageController.attachCommand);
            this.addCommand(SmartMessageController.attachCommand);
        } else if (definition.isSubmittable() && value != null) {
            this.removeCommand(SmartMessageController.attachCommand);
            this.removeCommand(SmartMessageController.removeAttachCommand);
            this.addCommand(SmartMessageController.removeAttachCommand);
        }
    }


}
