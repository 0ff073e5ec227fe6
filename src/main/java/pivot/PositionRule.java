/*
 * A positional pivot filter that marks fields of one area of a pivot range by their place, chosen
 * through a bit mask, and reports whether any field was marked. Every other filter hook returns a
 * fixed value: no field, no name and no match.
 */
package pivot;

import app.binary.CharBuffer;

public class PositionRule extends PivotFilter {
    private final short areaType;
    private final int positionMask;
    private final int matchValue;
    private final int hitValue;

    public PositionRule(short areaType, int positionMask, int matchValue, int hitValue) {
        this.areaType = areaType;
        this.positionMask = positionMask;
        this.matchValue = matchValue;
        this.hitValue = hitValue;
    }

    PivotFieldBase getAbstractField() {
        return null;
    }

    boolean markItem(PivotField item) {
        // A field gets hitValue and then hit code 31 only when setHitItems(matchValue) reports
        // true.
        boolean matched = item.setHitItems(matchValue);
        if (matched) {
            item.setHit(hitValue);
            item.setHit((short) 31);
        }
        return matched;
    }

    boolean hitItems(PivotTable2 yf) {
        PivotViewBase area = yf.getArea(areaType);
        boolean hit = false;
        // A missing area counts as zero fields, so hitItems returns false for it.
        int count = area != null ? area.getFieldCount2() : 0;
        if (area != null && count > 0) {
            // A mask of exactly 8 marks only the last field. A mask of 0 marks the sole field, and
            // only when the area has exactly one field.
            if (positionMask == 8) {
                hit |= markItem(area.getFieldAt(count - 1));
            } else if (positionMask == 0) {
                if (count == 1) {
                    hit |= markItem(area.getFieldAt(0));
                }
            } else {
                // Bit 1 selects the first item, bits 2 and 4 alternate for the items after it;
                // the last item is only taken when bit 8 is set as well.
                boolean selected = (positionMask & 1) != 0;
                boolean odd = false;
                // With mask 3 and 4 fields: field 0 is marked through bit 1 and field 1 through
                // bit 2. Field 2 is skipped because bit 4 is clear. Field 3 is not marked because
                // bit 8 is clear. With a single field the loop does not run, so mask 9 marks field
                // 0.
                for (int i = 1; i < count; i++) {
                    if (selected) {
                        hit |= markItem(area.getFieldAt(i - 1));
                    }
                    selected = (positionMask & (odd ? 4 : 2)) != 0;
                    odd = !odd;
                }
                if (selected && (positionMask & 8) != 0) {
                    hit |= markItem(area.getFieldAt(count - 1));
                }
            }
        }
        return hit;
    }

    boolean isUnused() {
        return false;
    }

    boolean appliesToLineItems(PivotTable2 yf, int i, int i1) {
        return false;
    }

    boolean matches(PivotFilter rule) {
        return false;
    }

    boolean anyMatch(PivotFieldBase field, PivotItem2 line) {
        return false;
    }

    void setItemsUsed() {}

    CharBuffer getName(PivotTable2 yf) {
        return null;
    }

    boolean meetsCriteria(PivotArea evaluator, FormulaCell.Record record, int i) {
        return false;
    }

    void finishRead() {}

    protected boolean isPositional() {
        return true;
    }
}
