/*
 * Holds an immutable set of type flags plus three optional links to other attribute sets. The
 * preset constants go through the defaults-mask constructor, which rewrites the chosen arguments
 * before delegating to the plain constructor. projectFor picks one link by variance and falls back
 * to the instance itself.
 */
package app.config;

import kotlin.reflect.jvm.internal.impl.types.Variance;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Attributes of a type.
 */
public final class TypeAttributes {
    public static final Companion COMPANION = new Companion(null);
    
    /**
     * Mask 1023 sets every bit from 0x1 to 0x200. This resolves to reified, crossinline and
     * flexible true, the other flags false and all three links null, so projectFor returns DEFAULT
     * itself for any variance.
     */
    public static final TypeAttributes DEFAULT = new TypeAttributes(false, false, false, false, false, null, false, null, null, false, 1023, null);

    /**
     * Mask 511 leaves 0x200 clear, so extension keeps the passed true; every other field matches
     * DEFAULT.
     */
    public static final TypeAttributes DEFAULT_NON_NULL = new TypeAttributes(false, false, false, false, false, null, false, null, null, true, 511, null);
    
    public static final TypeAttributes NO_EXTENSIONS = new TypeAttributes(false, true, false, false, false, null, false, null, null, false, 1021, null);
    
    /**
     * Mask 988 leaves 0x1, 0x2 and 0x20 clear, so reified and crossinline stay false and
     * lowerBound keeps DEFAULT. Bits 0x80 and 0x100 then copy DEFAULT into upperBound and bound.
     */
    public static final TypeAttributes NULLABLE_DEFAULT = new TypeAttributes(false, false, false, false, false, DEFAULT, false, null, null, false, 988, null);

    public static final TypeAttributes NULLABLE_NON_NULL = new TypeAttributes(false, false, false, false, false, DEFAULT_NON_NULL, false, null, null, true, 476, null);

    public static final TypeAttributes NULLABLE_EXTENSIONS = new TypeAttributes(false, true, false, false, false, DEFAULT, false, null, null, false, 988, null);

    public static final TypeAttributes INLINE_DEFAULT = new TypeAttributes(false, false, false, true, false, DEFAULT, false, null, null, false, 983, null);

    /**
     * Mask 919 differs from INLINE_DEFAULT's 983 only in leaving 0x40 clear, so flexible stays
     * false. Bit 0x8 is clear in both masks, so inline keeps the passed true.
     */
    public static final TypeAttributes INLINE_NULLABLE = new TypeAttributes(false, false, false, true, false, DEFAULT, false, null, null, false, 919, null);

    /**
     * Mask 984 leaves 0x1 and 0x2 clear, so reified keeps true and crossinline stays false.
     */
    public static final TypeAttributes REIFIED_DEFAULT = new TypeAttributes(true, false, false, false, false, DEFAULT, false, null, null, false, 984, null);
    
    private final boolean reified;
    private final boolean crossinline;
    private final boolean nullable;
    private final boolean inline;
    private final boolean noinline;
    
    /**
     * Returned by projectFor for any variance other than IN_VARIANCE and INVARIANT. The defaults
     * mask can also copy it into upperBound and bound.
     */
    private final TypeAttributes lowerBound;
    
    private final boolean flexible;
    
    private final TypeAttributes upperBound;
    
    private final TypeAttributes bound;
    
    private final boolean extension;

    public TypeAttributes(
            boolean reified,
            boolean crossinline,
            boolean nullable,
            boolean inline,
            boolean noinline,
            TypeAttributes lowerBound,
            boolean flexible,
            TypeAttributes upperBound,
            TypeAttributes bound,
            boolean extension
    ) {
        this.reified = reified;
        this.crossinline = crossinline;
        this.nullable = nullable;
        this.inline = inline;
        this.noinline = noinline;
        this.lowerBound = lowerBound;
        this.flexible = flexible;
        this.upperBound = upperBound;
        this.bound = bound;
        this.extension = extension;
    }

    /**
     * Uses the default value for every argument whose bit is set in {@code defaults}.
     */
    public TypeAttributes(
            boolean reified,
            boolean crossinline,
            boolean nullable,
            boolean inline,
            boolean noinline,
            TypeAttributes lowerBound,
            boolean flexible,
            TypeAttributes upperBound,
            TypeAttributes bound,
            boolean extension,
            int defaults,
            DefaultConstructorMarker marker
    ) {
        // A set bit forces reified, crossinline and flexible to true, nullable, inline, noinline
        // and extension to false, and lowerBound to null. Bits 0x80 and 0x100 replace upperBound
        // and bound with the already resolved lowerBound, so with 0x20 also set they become null.
        this(
                (defaults & 0x1) != 0 ? true : reified,
                (defaults & 0x2) != 0 ? true : crossinline,
                ((defaults & 0x4) != 0 ? false : nullable),
                ((defaults & 0x8) != 0 ? false : inline),
                (defaults & 0x10) != 0 ? false : noinline,
                (defaults & 0x20) != 0 ? null : lowerBound,
                (defaults & 0x40) == 0 ? flexible : true,
                (defaults & 0x80) != 0 ? (defaults & 0x20) != 0 ? null : lowerBound : upperBound,
                (defaults & 0x100) != 0 ? (defaults & 0x20) != 0 ? null : lowerBound : bound,
                (defaults & 0x200) == 0 ? extension : false
        );
    }

    public final boolean isFlexible() {
        return flexible;
    }

    public final boolean isExtension() {
        return extension;
    }

    public final boolean isCrossinline() {
        return crossinline;
    }

    public final boolean isReified() {
        return reified;
    }

    public final boolean isNullable() {
        return nullable;
    }
    
    public final TypeAttributes projectFor(Variance effectiveVariance, boolean ignoreNullable) {
        Intrinsics.checkNotNullParameter(effectiveVariance, "effectiveVariance");
        TypeAttributes typeAttributes = null;
        // When ignoreNullable is set on a nullable instance, no link is chosen and the instance
        // itself is returned. Otherwise, NULLABLE_DEFAULT with INVARIANT returns its bound,
        // DEFAULT, and a null link falls back to this.
        if (!ignoreNullable || !nullable) {
            switch (effectiveVariance) {
                case IN_VARIANCE:
                    typeAttributes = this.upperBound;
                    break;
                case INVARIANT:
                    typeAttributes = this.bound;
                    break;
                default:
                    typeAttributes = this.lowerBound;
                    break;
            }
        }
        if (typeAttributes == null) {
            typeAttributes = this;
        }
        return typeAttributes;
    }
    
    public final TypeAttributes copyAsNullable() {
        // 512 sets only 0x200, which forces extension to false. crossinline and nullable become
        // true, and all other fields are copied.
        return new TypeAttributes(reified, true, true, inline, noinline, lowerBound, flexible, upperBound, bound, false, 512, null);
    }
    
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
