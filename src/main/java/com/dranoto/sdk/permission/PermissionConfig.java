/*
 * Parses a permission theme XML into a background resource and a table of per-name entries (icon,
 * subject, description) that PermissionFragment uses to label permission groups. The constructor
 * walks the document once: a PermissionTheme tag supplies the background, and each permission tag
 * with a non-empty name becomes an entry keyed by that name. setEnabled(true) runs only when the
 * whole parse succeeds; an exception is printed, and the entries read before it stay in place.
 */
package com.dranoto.sdk.permission;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dranoto.sdk.resource.ThemeBase;

import org.xmlpull.v1.XmlPullParser;

public class PermissionConfig extends ThemeBase {
    /**
     * Parcelable so entries can be stored in the Bundle. Resource ids use -1 for "not set", and
     * readers treat only values above zero as real resources.
     */
    static final class PermissionEntry implements Parcelable {
        /**
         * Required by the Parcelable contract to rebuild entries from a Parcel.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public PermissionEntry createFromParcel(Parcel source) {
                return new PermissionEntry(source);
            }

            public PermissionEntry[] newArray(int size) {
                return new PermissionEntry[size];
            }
        };
        private String descriptionText;
        private int descriptionRes;
        private int iconRes;
        private String subjectText;
        private int subjectRes;

        /**
         * Every resource id starts at -1 and changes only if the matching attribute is present.
         */
        private PermissionEntry() {
            iconRes = -1;
            descriptionRes = -1;
            subjectRes = -1;
        }

        private PermissionEntry(Parcel parcel) {
            iconRes = -1;
            descriptionRes = -1;
            subjectRes = -1;
            // The -1 defaults are overwritten at once, because readFromParcel reads every field.
            readFromParcel(parcel);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match readFromParcel exactly: iconRes, descriptionRes,
            // descriptionText, subjectRes, subjectText.
            dest.writeInt(iconRes);
            dest.writeInt(descriptionRes);
            dest.writeString(descriptionText);
            dest.writeInt(subjectRes);
            dest.writeString(subjectText);
        }

        private void readFromParcel(Parcel parcel) {
            iconRes = parcel.readInt();
            descriptionRes = parcel.readInt();
            descriptionText = parcel.readString();
            subjectRes = parcel.readInt();
            subjectText = parcel.readString();
        }

        String getDescriptionText() {
            return descriptionText;
        }

        int getDescriptionRes() {
            return descriptionRes;
        }

        int getIconRes() {
            return iconRes;
        }

        String getSubjectText() {
            return subjectText;
        }

        int getSubjectRes() {
            return subjectRes;
        }
    }

    /**
     * Stays 0 when no PermissionTheme tag is seen and becomes -1 when the tag has no background
     * resource. PermissionFragment applies it only when it is above zero.
     */
    int backgroundRes;
    private Bundle entries;

    public PermissionConfig(XmlResourceParser parser) {
        this.entries = new Bundle();

        try {
            // The walk starts from the parser's current event, and each pass advances exactly one
            // event.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("PermissionTheme")) {
                        backgroundRes = parser.getAttributeResourceValue(null, "background", -1);
                    }
                    if (parser.getName().equals("permission")) {
                        String name = parser.getAttributeValue(null, "name");
                        if (name != null && name.length() != 0) {
                            PermissionEntry entry = new PermissionEntry();
                            entry.iconRes = parser.getAttributeResourceValue(null, "icon", -1);

                            // "@<id>" refers to a string resource, anything else is literal text.
                            String desc = parser.getAttributeValue(null, "desc");
                            if (desc != null) {
                                // "@123" stores resource id 123. A non-numeric id throws
                                // NumberFormatException, which aborts the parse and skips
                                // setEnabled. A lone "@" has length 1 and is kept as literal text,
                                // and an empty string sets neither field.
                                if (desc.length() > 1 && desc.charAt(0) == '@') {
                                    entry.descriptionRes = Integer.parseInt(desc.substring(1));
                                } else if (desc.length() > 0) {
                                    entry.descriptionText = desc;
                                }
                            }

                            String subject = parser.getAttributeValue(null, "subject");
                            if (subject != null) {
                                if (subject.length() > 1 && subject.charAt(0) == '@') {
                                    entry.subjectRes = Integer.parseInt(subject.substring(1));
                                } else if (subject.length() > 0) {
                                    entry.subjectText = subject;
                                }
                            }

                            // A repeated name replaces the earlier entry.
                            entries.putParcelable(name, entry);
                        }
                    }
                }
                parser.next();
            }

            setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    PermissionEntry getEntry(String name) {
        // Returns null for names with no entry, which callers check.
        return entries.getParcelable(name);
    }
}
