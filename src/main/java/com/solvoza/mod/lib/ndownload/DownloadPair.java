/*
 * Holds two values as one immutable pair that Gson writes under the names "a" and "b" and also
 * reads from "first" and "second". Two pairs are equal when both parts match by Objects.equals,
 * whatever their type parameters.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public class DownloadPair<F, S> {

    @SerializedName(
            value = "a",
            alternate = "first"
    )
    public final F first;
    @SerializedName(
            value = "b",
            alternate = "second"
    )
    public final S second;



    public DownloadPair(F first, S second) {
        this.first = first;
        this.second = second;
    }


    public static <A, B> DownloadPair<A, B> create(A a, B b) {
        return new DownloadPair<A, B>(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DownloadPair)) {
            return false;
        }

        DownloadPair p = (DownloadPair) o;
        return (Objects.equals(p.first, this.first) && Objects.equals(p.second, this.second));
    }

    @Override
    public int hashCode() {
        // XOR of the part hashes, with null as 0, so (x, y) and (y, x) share a hash and a pair of
        // two equal values hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }


}
