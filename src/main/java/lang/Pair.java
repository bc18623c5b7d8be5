/*
 * An immutable, serializable holder of two values, both set once in the constructor.
 * getFirst/getSecond and component1/component2 read the same two fields. equals, hashCode and
 * toString are all derived from those two values, so pairs that are equal also hash alike.
 */
package lang;

import java.io.Serializable;
import internal.Preconditions;

/**
 * 두 개의 값을 하나의 순서쌍 구조로 묶어 보관하는 데 사용한다.
 */
public final class Pair<A, B> implements Serializable {
    /**
     * The fields are final, but a mutable component can still change afterwards, and with it the
     * pair's equals and hashCode.
     */
    private final A first;
    private final B second;

    /**
     * 두 값으로 구성된 순서쌍 인스턴스를 생성한다.
     */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final A getFirst() {
        return this.first;
    }

    public final B getSecond() {
        return this.second;
    }

    /**
     * Same values as getFirst and getSecond, in the component1/component2 form.
     */
    public final A component1() {
        return this.first;
    }

    public final B component2() {
        return this.second;
    }

    /**
     * 같은 클래스의 Pair를 비교해 양쪽 구성 요소가 모두 같은지 확인.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because of erasure, instanceof ignores the type arguments. Pairs declared with different
        // A and B types can still be equal.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair it = (Pair) obj;
        // Equal pairs need both the first and the second components to match.
        if (Preconditions.areEqual(this.first, it.first) && Preconditions.areEqual(this.second, it.second)) {
            return true;
        }
        return false;
    }

    /**
     * 두 구성 요소의 해시 코드를 합친다.
     */
    @Override
    public int hashCode() {
        A a = this.first;
        // A null component hashes as 0. With first = 2 and second = 3 as Integers, the result is 2
        // * 31 + 3 = 65.
        int result = (a == null ? 0 : a.hashCode()) * 31;
        B b = this.second;
        return result + (b != null ? b.hashCode() : 0);
    }

    @Override
    public String toString() {
        // String concatenation prints null components as "null".
        return "(" + this.first + ", " + this.second + ")";
    }
}
