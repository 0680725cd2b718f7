/*
 * Stand-in for the Cashu library's KeysetId: a NUT-02 keyset id ("00" + 14 hex digits), a string in JSON.
 */
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

@EqualsAndHashCode
public final class KeysetId {

    private final String id;

    private KeysetId(String id) {
        this.id = id;
    }

    @JsonCreator
    public static KeysetId fromString(@NonNull String id) {
        return new KeysetId(id);
    }

    @JsonValue
    @Override
    public String toString() {
        return id;
    }
}
