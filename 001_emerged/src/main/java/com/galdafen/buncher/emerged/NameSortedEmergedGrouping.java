/*
 * Gathers subgroups in a hash table by key, then attaches them to a parent sorted by group name,
 * with the group under the evaluator's undefined value always last. Add groups first, then call
 * attachSubGroups, because it removes the undefined entry from the table.
 */
package com.galdafen.buncher.emerged;

import com.galdafen.buncher.group.AbstractGroup;
import com.galdafen.failure.commons.eval.IEvaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

class NameSortedEmergedGrouping extends EmergedGrouping implements Comparator {
    private Hashtable groupsTable = new Hashtable();

    public NameSortedEmergedGrouping() {
    }

    public void addGroup(Object groupKey, AbstractGroup group) {
        checkDuplicateKey(groupKey);
        // Hashtable throws NullPointerException for a null key or group.
        groupsTable.put(groupKey, group);
    }

    public boolean containsGroup(Object groupKey) {
        return groupsTable.containsKey(groupKey);
    }

    public AbstractGroup getGroup(Object groupKey) {
        checkKeyExistence(groupKey);
        return (AbstractGroup) groupsTable.get(groupKey);
    }

    public void attachSubGroups(AbstractGroup parent) {

        /* an `undefined' subgroup should always be the latest one */
        AbstractGroup undefinedGroup = null;
        if (containsGroup(IEvaluator.UNDEFINED_VALUE)) {
            undefinedGroup = getGroup(IEvaluator.UNDEFINED_VALUE);
            // Removed so the sort skips it and it can be appended after the sorted groups; it is
            // not put back into the table.
            groupsTable.remove(IEvaluator.UNDEFINED_VALUE);
        }

        ArrayList subgroupsList = new ArrayList(groupsTable.values());
        // For example, groups named "b" and "a" plus an undefined group attach as a, b, undefined.
        Collections.sort(subgroupsList, this);

        if (undefinedGroup != null) {
            subgroupsList.add(undefinedGroup);
        }

        for (int i = 0; i < subgroupsList.size(); i++) {
            parent.addSubGroup((AbstractGroup) subgroupsList.get(i));
        }
    }

    public int compare(Object o1, Object o2) {
        if (!(o1 instanceof AbstractGroup && o2 instanceof AbstractGroup)) {
            throw new IllegalArgumentException("group comparator's arguments " +
                "should be both a group");
        }
        AbstractGroup g1 = (AbstractGroup) o1;
        AbstractGroup g2 = (AbstractGroup) o2;
        // String.compareTo orders by UTF-16 code units, so "Z" sorts before "a".
        return g1.getName().compareTo(g2.getName());
    }
}
