/*
 * Holds the per-type callbacks the tree view uses to read and edit an object, and each public
 * method passes the data model and object straight to the matching stored getter or setter.
 * Behaviour for a type is fixed once by the constructor's arguments rather than by subclassing.
 * Two methods add work of their own: getIcons pairs the icon with a disabled variant from a cache
 * shared by all instances, and getFont strikes through the base font when the object is disabled.
 */
package merlin.treeview;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

import merlin.EntryPoint;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.gui.guiUtil;

public class TVEntryPoint<T> {

    /**
     * Shared by every entry point and keyed by icon, so a disabled copy is built once per distinct
     * icon; the weak keys let an entry drop once its icon is no longer referenced elsewhere.
     */
    private static final Map<Icon, Icon> s_disabledIcons = new WeakHashMap<Icon, Icon>();

    private final EntryPoint.Getter<T, Collection<? extends SimError>> getErrors;
    private final EntryPoint.Getter<T, String> getName;
    private final EntryPoint.Setter<T, String> setName;
    private final EntryPoint.Getter<T, Boolean> canRename;
    private final EntryPoint.Getter<T, Icon> getIcon;
    private final EntryPoint.Getter<T, Font> getBaseFont;
    private final EntryPoint.Getter<T, Boolean> isVisible;
    private final EntryPoint.Getter<T, Boolean> isEnabled;
    private final EntryPoint.Getter<T, Boolean> getForcedAutoexpand;
    private final EntryPoint.Getter<T, Boolean> isLeaf;
    private final EntryPoint.Getter<T, Collection<?>> getChildren;

    public TVEntryPoint(EntryPoint.Getter<T, Collection<? extends SimError>> getErrors, EntryPoint.Getter<T, String> getName, EntryPoint.Setter<T, String> setName,
            EntryPoint.Getter<T, Boolean> canRename, EntryPoint.Getter<T, Icon> getIcon, EntryPoint.Getter<T, Font> getBaseFont, EntryPoint.Getter<T, Boolean> isVisible,
            EntryPoint.Getter<T, Boolean> isEnabled, EntryPoint.Getter<T, Boolean> getForcedAutoexpand, EntryPoint.Getter<T, Boolean> isLeaf,
            EntryPoint.Getter<T, Collection<?>> getChildren) {
        this.getErrors = getErrors;
        this.getName = getName;
        this.setName = setName;
        this.canRename = canRename;
        this.getIcon = getIcon;
        this.getBaseFont = getBaseFont;
        this.isVisible = isVisible;
        this.isEnabled = isEnabled;
        this.getForcedAutoexpand = getForcedAutoexpand;
        this.isLeaf = isLeaf;
        this.getChildren = getChildren;
    }

    public Collection<? extends SimError> getErrors(MerlinData md, T obj) {
        return getErrors.get(md, obj);
    }
    
    public String getName(MerlinData md, T obj) {
        return getName.get(md, obj);
    }

    public void setName(MerlinData md, T obj, String name) {
        setName.set(md, obj, name);
    }

    /**
     * The stored getter yields a Boolean that is unboxed here, so it must not return null; the
     * same holds for the other boolean methods below.
     */
    public boolean canRename(MerlinData md, T obj) {
        return canRename.get(md, obj);
    }

    protected Icon getIcon(MerlinData md, T obj) {
        return getIcon.get(md, obj);
    }

    /**
     * Return two icon in the set corresponding to this object type. One of them should be "regular" and the other
     * "disabled"
     * 
     * Subclasses must supply a regular icon.
     */
    public Icon[] getIcons(MerlinData md, T obj) {
        // The cache is keyed by the returned icon, so a getter that returns a new, unequal Icon on
        // each call gets a new disabled copy, and a new cache entry, each time.
        Icon icon = getIcon(md, obj);
        Icon iconDisabled = s_disabledIcons.get(icon);
        if (iconDisabled == null) {
            iconDisabled = guiUtil.createDisabledIcon(icon);
            s_disabledIcons.put(icon, iconDisabled);
        }
        // Index 0 is the regular icon and index 1 the disabled one; callers choose by position.
        return new Icon[] { icon, iconDisabled };
    }

    public Font getBaseFont(MerlinData md, T obj) {
        return getBaseFont.get(md, obj);
    }

    public Font getFont(MerlinData md, T obj) {
        // Enabled objects get the base font unchanged; only disabled ones get the struck-through
        // variant.
        Font font = getBaseFont(md, obj);
        if (!isEnabled(md, obj)) {
            // The font we're returning doesn't exactly represent a different font than the base
            // font, but a variant which is derived from it.
            Map attributeMap = new HashMap(font.getAttributes());
            // Working on a copy of the base font's attributes keeps every other attribute of that
            // font while adding strikethrough, and leaves the base font itself unchanged.
            attributeMap.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
            font = font.deriveFont(attributeMap);
        }
        return font;
    }

    public boolean isVisible(MerlinData md, T obj) {
        return isVisible.get(md, obj);
    }

    public boolean isEnabled(MerlinData md, T obj) {
        return isEnabled.get(md, obj);
    }

    public boolean getForcedAutoexpand(MerlinData md, T obj) {
        return getForcedAutoexpand.get(md, obj);
    }

    public boolean isLeaf(MerlinData md, T obj) {
        return isLeaf.get(md, obj);
    }

    public Collection<?> getChildren(MerlinData md, T obj) {
        return getChildren.get(md, obj);
    }
}
