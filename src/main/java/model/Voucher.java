/*
 * Holds one order as Gson reads it from JSON: texts for the screen, flags that switch parts of it
 * on or off, the links its actions open, and lists of rows and bought items. Everything is read
 * through getters, and the nested Field and Item classes hold the rows and items in the same way.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * An order bought in the app, as the server sends it and as the voucher screen saves it, in JSON.
 */
public class Voucher {

    /**
     * Gson matches JSON keys to these field names as written, so renaming a field changes the key
     * it reads; a key missing from the JSON leaves its string null.
     */
    private String title;
    private String numberText;
    private String barcodeValue;
    private String note;
    private String popupUrl;
    private String secondaryPopupUrl;
    private String infoTopText;
    private String infoRightText;
    private String downLeftText;
    private String noteLeftText;
    private String noteRightText;
    private boolean cinema;
    /**
     * Missing flags read as false, so a voucher without these keys shows no codes and no actions,
     * as the tests with "{}" expect.
     */
    private boolean hasBarcode;
    private boolean hasPrimaryAction;
    /**
     * Each disabled flag is read alongside its has flag; the tests show a disabled action still
     * shown, under an overlay, with taps that open nothing.
     */
    private boolean primaryActionDisabled;
    private boolean hasSecondaryAction;
    private boolean secondaryActionDisabled;
    private boolean selectable;
    /**
     * Start as empty lists because Gson builds the object with the no-argument constructor, so
     * JSON without "fields" or "items" gives an empty list rather than null.
     */
    private List<Field> fields = new ArrayList<>();
    private List<Item> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getNumberText() {
        return numberText;
    }

    public String getBarcodeValue() {
        return barcodeValue;
    }

    public String getNote() {
        return note;
    }

    public String getPopupUrl() {
        return popupUrl;
    }

    public String getSecondaryPopupUrl() {
        return secondaryPopupUrl;
    }

    public String getInfoTopText() {
        return infoTopText;
    }

    public String getInfoRightText() {
        return infoRightText;
    }

    public String getDownLeftText() {
        return downLeftText;
    }

    public String getNoteLeftText() {
        return noteLeftText;
    }

    public String getNoteRightText() {
        return noteRightText;
    }

    public boolean isCinema() {
        return cinema;
    }

    public boolean hasBarcode() {
        return hasBarcode;
    }

    public boolean hasPrimaryAction() {
        return hasPrimaryAction;
    }

    public boolean isPrimaryActionDisabled() {
        return primaryActionDisabled;
    }

    public boolean hasSecondaryAction() {
        return hasSecondaryAction;
    }

    public boolean isSecondaryActionDisabled() {
        return secondaryActionDisabled;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Returns the list itself, so a caller that changes it changes this voucher.
     */
    public List<Field> getFields() {
        return fields;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * One row of the voucher: a name, a value and the type that says how the value is written.
     */
    public static class Field {

        private String name;
        private String value;
        /**
         * The tests use "text", "currency" and "currency_extra"; a row whose type is missing or
         * empty is not shown.
         */
        private String type;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * One thing bought in the order, with the code that redeems it.
     */
    public static class Item {

        private String title;
        private String imageUrl;
        private boolean hasSingleInfo;
        private String singleInfo;
        private String downRightText;
        private String longText;
        private String summaryText;
        private String barcode;
        private String noteText;

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public boolean hasSingleInfo() {
            return hasSingleInfo;
        }

        public String getSingleInfo() {
            return singleInfo;
        }

        public String getDownRightText() {
            return downRightText;
        }

        public String getLongText() {
            return longText;
        }

        public String getSummaryText() {
            return summaryText;
        }

        public String getBarcode() {
            return barcode;
        }

        public String getNoteText() {
            return noteText;
        }
    }
}
