package org.hibernate.dialect;

/**
 * The DM database dialect that DmSpatialDialect builds on. DmSpatialDialect uses nothing beyond
 * what {@link Dialect} offers, so Dialect's defaults stand as they are.
 */
public class DmDialect extends Dialect {
}
