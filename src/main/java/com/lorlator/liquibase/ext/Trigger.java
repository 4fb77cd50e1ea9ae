/*
 * Liquibase structure type for a trigger that keeps its owning relation in the "relation"
 * attribute.
 */
package com.lorlator.liquibase.ext;

import liquibase.structure.core.Relation;
import liquibase.structure.core.StoredDatabaseLogic;

/**
 * Trigger stored in the database, attached to a relation.
 */
public class Trigger extends StoredDatabaseLogic<Trigger> {
    public Trigger() {
        super();
    }

    public Relation getRelation() {
        return this.getAttribute("relation", Relation.class);
    }

    /**
     * Returns this so setter calls can be chained.
     */
    public Trigger setRelation(Relation relation) {
        this.setAttribute("relation", relation);
        return this;
    }
}
