/*
 * Stand-in for the Cashu library's P2PKSecret: the NUT-11 "P2PK" kind of NUT-10 secret, whose data
 * is the hex public key the proof is locked to.
 */
package xyz.lanlevio.cashu.common;

import java.util.List;

public class P2PKSecret extends WellKnownSecret {

    public static final String KIND = "P2PK";

    public P2PKSecret(String nonce, String data, List<Tag> tags) {
        super(KIND, nonce, data, tags);
    }

    /** NUT-11 signature flags. */
    public enum SignatureFlag {
        SIG_INPUTS,
        SIG_ALL
    }

    /** NUT-11 tag keys. */
    public enum P2PKTag {
        sigflag
    }
}
