package belsarix.tools.crypto;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 摘要（GB/T 32905），由 BouncyCastle 计算
 */
public final class SM3 {

    private SM3() {
    }

    /**
     * 返回 32 字节的 SM3 摘要
     */
    public static byte[] hash(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
