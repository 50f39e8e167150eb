package de.pelmelin.scanviewapp.helpers;

/**
 * Defines the scope of the scanview action of the field:
 * (e.g. Adding a document or searching for documents).
 */
public enum FieldPropertyTypes {
    CreatingProperties {
        @Override
        public String getString() {
            return "CreatingProperties";
        }
    },
    SearchingProperties {
        @Override
        public String getString() {
            return "SearchingProperties";
        }
    },
    IndexingProperties {
        @Override
        public String getString() {
            return "IndexingProperties";
        }
    };
    public abstract String getString();
}
