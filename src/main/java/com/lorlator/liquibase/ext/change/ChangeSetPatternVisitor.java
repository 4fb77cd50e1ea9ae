/*
 * Searches a Liquibase change object graph depth-first for any value whose string form contains a
 * match of the given pattern, returning true on the first hit. Serializable objects are walked
 * through their serializable fields. Object arrays, iterables and map values are walked element by
 * element. Leaf values are matched with find(), so a partial match anywhere in the string counts.
 */
package com.lorlator.liquibase.ext.change;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import liquibase.serializer.LiquibaseSerializable;
import liquibase.sql.visitor.RegExpReplaceSqlVisitor;
import liquibase.sql.visitor.ReplaceSqlVisitor;
import liquibase.sql.visitor.SqlVisitor;

/**
 * Utility. A simple tree walker that search for reg exp matches.
 *
 */
class ChangeSetPatternVisitor {
    final Pattern criteriaPattern;

    public ChangeSetPatternVisitor(Pattern criteriaPattern) {
        this.criteriaPattern = criteriaPattern;
    }


    /**
     * Replace-style SQL visitors count as a match without their contents being examined, while any
     * other visitor is walked by its serializable fields.
     */
    public boolean visit(SqlVisitor sqlVisitor) {
        if ((sqlVisitor instanceof ReplaceSqlVisitor) || (sqlVisitor instanceof  RegExpReplaceSqlVisitor)) {
            return true;
        }
        return visit((LiquibaseSerializable) sqlVisitor);
    }

    public boolean visit(LiquibaseSerializable lbSerializable) {
        for (String fieldName : lbSerializable.getSerializableFields()) {
            if (visitUnknown(lbSerializable.getSerializableFieldValue(fieldName) ) ) {
                return true;
            }
        }
        return false;
    }

    private boolean visit(Iterable<?> someList) {
        for (Object object : someList) {
            if (visitUnknown(object)) {
                return true;
            }
        }
        return false;
    }

    private boolean visitUnknown(Object unknownObject) {
        // Null fields and elements never match.
        if( unknownObject == null) return false;

        if (unknownObject instanceof SqlVisitor) {
            return visit((SqlVisitor)unknownObject);
        }
        else if (unknownObject instanceof LiquibaseSerializable) {
            return visit((LiquibaseSerializable)unknownObject);
        }
        else if( unknownObject.getClass().isArray()) {
            if (unknownObject instanceof Object[]) {
                return visit( Arrays.asList( ((Object[])unknownObject)));
            }
            else {
                return false; //primitive arrays are not searched
            }
        }
        else if (unknownObject instanceof Iterable) {
            return visit((Iterable)unknownObject);
        }
        else if (unknownObject instanceof Map) {
            // Only map values are searched, so keys are never matched.
            return visit( ((Map)unknownObject).values());
        }
        else { //anything else is matched against its string form
            return criteriaPattern.matcher(String.valueOf(unknownObject)).find();
        }
    }
}
