/*
 * Sorts a list of field specs into two groups, replacing the results of any earlier parse. A spec
 * starting with "@" goes to ungroupedFields with the "@" removed. A "keyword@model" spec is added
 * under its model in groupedFields, translated through SYNC_MODEL[model][keyword]. The undefined
 * marker is kept as it is, matched case-insensitively. Example: "NAME@m1", where SYNC_MODEL maps
 * m1 to {NAME: x}, gives groupedFields {m1: [x]}.
 */
package app.sync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public final class SyncFieldMapper {
    public String name;
    public List<String> source_fields;
    public Hashtable<String, List<String>> groupedFields;
    public ArrayList ungroupedFields;

    public final void parse(List<String> source, Hashtable<String, Hashtable<String, String>> SYNC_MODEL) {
        this.source_fields = source;
        this.ungroupedFields = new ArrayList();
        this.groupedFields = new Hashtable();
        Iterator fieldIterator = this.source_fields.iterator();

        while(fieldIterator.hasNext()) {
            String field = (String)fieldIterator.next();
            if (field.startsWith("@")) {
               this.ungroupedFields.add(field.substring(1));
            } else {
                // A model missing from SYNC_MODEL still gets an empty list. A keyword missing from
                // its model adds null to that list, and a spec without "@" fails at parsed[1].
                String[] parsed = field.split("@");
                String keyword = parsed[0];
                String model = parsed[1];
                if (!this.groupedFields.containsKey(model)) {
                    this.groupedFields.put(model, new ArrayList());
                }

                Hashtable<String, String> models;
                String support_type;
                if ("X-O3SIS-UNDEFINED".equalsIgnoreCase(keyword)) {
                    (this.groupedFields.get(model)).add("X-O3SIS-UNDEFINED");
                } else {
                    models = SYNC_MODEL.get(model);
                    if (models != null) {
                        support_type = models.get(keyword);
                        (this.groupedFields.get(model)).add(support_type);
                    }

                }
            }
        }

    }
}
