/*
 * A major.minor.patch version whose parts must each lie in 0..255, packed into one int code at
 * construction. Ordering, equality and hashing all use that code alone, while toString prints the
 * three stored parts. CURRENT is created from CurrentVersion.get when the class initializes.
 */
package lang;

import internal.ConstructorMarker;
import internal.Preconditions;
import ranges.IntRange;

/**
 * major.minor.patch 형식의 버전 값을 나타낸다.
 * 각 구성 요소를 하나의 정수로 합쳐 비교에 사용한다.
 */
public final class Version implements Comparable<Version> {
    /**
     * Major sits in bits 16..23, minor in 8..15 and patch in 0..7; this code is the only basis for
     * compareTo, equals and hashCode.
     */
    private final int code;
    private final int major;
    private final int minor;
    private final int patch;
    /**
     * Companion holds no state; its public constructor takes a ConstructorMarker and delegates to
     * the private one.
     */
    public static final Companion Companion = new Companion(null);
    public static final Version CURRENT = CurrentVersion.get();

    /**
     * 주 버전, 부 버전, 패치 번호를 받아 Version 값을 생성한다.
     */
    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        // Computed last, after the three parts are set; an out-of-range part throws here, so no
        // Version with an invalid code is ever created.
        this.code = computeCode(this.major, this.minor, this.patch);
    }

    /**
     * 각 구성 요소가 0~255 범위인지 확인하고 하나의 비교용 정수로 합친다.
     */
    private final int computeCode(int major, int minor, int patch) {
        // Every component must fit in 0..255 before packing. A value of 256 would carry into the
        // next 8-bit field and break ordering.
        if (!(new IntRange(0, 255).contains(major) && new IntRange(0, 255).contains(minor) && new IntRange(0, 255).contains(patch))) {
            String message = "Version components are out of range: " + major + "." + minor + "." + patch;
            throw new IllegalArgumentException(message);
        }
        // Each component gets 8 bits. For example, 1.8.22 packs to 65536 + 2048 + 22 = 67606.
        return (major << 16) + (minor << 8) + patch;
    }

    /**
     * 두 버전을 비교한다.
     * 비교 결과는 음수, 0, 양수로 표현된다.
     */
    @Override
    public int compareTo(Version other) {
        // For 1.8.22 against 1.9.0 the result is 67606 - 67840 = -234, so the older version sorts
        // first.
        Preconditions.checkNotNullParameter(other, "other");
        // Subtraction cannot overflow here because every code lies in 0..16777215.
        return this.code - other.code;
    }

    /**
     * 다른 Version 값과 동일한 버전 번호인지 확인한다.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        Version it = null;
        if (object instanceof Version) {
            it = (Version) object;
        }
        if (it == null) {
            return false;
        }
        // Equality compares only the packed code, so it agrees with compareTo and hashCode.
        return this.code == it.code;
    }

    /**
     * 버전별 비교와 검색을 위한 해시 코드다.
     */
    @Override
    public int hashCode() {
        // Distinct in-range versions always get distinct codes, because the packing is one-to-one.
        return this.code;
    }

    @Override
    public String toString() {
        // Prints the stored parts, e.g. "1.8.22", not the packed code.
        return this.major + "." + this.minor + "." + this.patch;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }
}
