/*
 * Pairs a PKCS#11 mechanism code with optional raw parameter bytes, and holds the table of known
 * mechanism and mask-generation codes. A static initializer sorts selected codes into
 * key-generation and signature lists, which the is…Mechanism queries search and the add…Mechanism
 * methods extend for the whole JVM. A map built from this class with the CKM_ prefix turns codes
 * back into names for mechanismName and toString. Class initialization also fixes the byte widths
 * of the native long and pointer types from system properties. intToByte then writes ints into
 * native-width slots of a caller's buffer.
 */
package com.ixnemex.crypto.pkcs11;

import com.ixnemex.util.conv.HexConv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wrapper around the concept of a mechanism. Specifies how a certain cryptographic operation will be performed.
 */
public class Mechanism {

    /**
     * Numeric mechanism code. It is only assigned in the constructors and never changes
     * afterwards.
     */
    private int myMechanism;
    /**
     * Package-private, so classes in this package may read or replace it directly. It stays null
     * when the one-argument constructor is used, and toString then omits the "=hex" part.
     */
    byte[] myMechanismParameter;

    //constants for mechanism types start

    public static final int CKM_RSA_PKCS_KEY_PAIR_GEN = 0x00000000;
    public static final int CKM_RSA_PKCS              = 0x00000001;
    public static final int CKM_RSA_9796              = 0x00000002;
    public static final int CKM_RSA_X_509             = 0x00000003;
    public static final int CKM_MD2_RSA_PKCS          = 0x00000004;
    public static final int CKM_MD5_RSA_PKCS          = 0x00000005;
    public static final int CKM_SHA1_RSA_PKCS         = 0x00000006;
    public static final int CKM_RIPEMD128_RSA_PKCS    = 0x00000007;
    public static final int CKM_RIPEMD160_RSA_PKCS    = 0x00000008;
    public static final int CKM_RSA_PKCS_OAEP         = 0x00000009;
    public static final int CKM_RSA_X9_31_KEY_PAIR_GEN = 0x0000000A;
    public static final int CKM_RSA_X9_31             = 0x0000000B;
    public static final int CKM_SHA1_RSA_X9_31        = 0x0000000C;
    public static final int CKM_RSA_PKCS_PSS          = 0x0000000D;
    public static final int CKM_SHA1_RSA_PKCS_PSS     = 0x0000000E;

    public static final int CKM_DSA_KEY_PAIR_GEN      = 0x00000010;
    public static final int CKM_DSA                   = 0x00000011;
    public static final int CKM_DSA_SHA1              = 0x00000012;
    public static final int CKM_DSA_SHA224              = 0x00000013;
    public static final int CKM_DSA_SHA256              = 0x00000014;
    public static final int CKM_DSA_SHA384              = 0x00000015;
    public static final int CKM_DSA_SHA512              = 0x00000016;
    /**
     * 0x17 is skipped between CKM_DSA_SHA512 and this code, so the DSA SHA-3 family starts at
     * 0x18.
     */
    public static final int CKM_DSA_SHA3_224                  = 0x00000018;
    public static final int CKM_DSA_SHA3_256               = 0x00000019;
    public static final int CKM_DSA_SHA3_384               = 0x0000001A;
    public static final int CKM_DSA_SHA3_512               = 0x0000001B;
    public static final int CKM_DH_PKCS_KEY_PAIR_GEN  = 0x00000020;
    public static final int CKM_DH_PKCS_DERIVE        = 0x00000021;

    public static final int CKM_X9_42_DH_KEY_PAIR_GEN = 0x00000030;
    public static final int CKM_X9_42_DH_DERIVE       = 0x00000031;
    public static final int CKM_X9_42_DH_HYBRID_DERIVE = 0x00000032;
    public static final int CKM_X9_42_MQV_DERIVE      = 0x00000033;

    public static final int CKM_SHA256_RSA_PKCS       = 0x00000040;
    public static final int CKM_SHA384_RSA_PKCS       = 0x00000041;
    public static final int CKM_SHA512_RSA_PKCS       = 0x00000042;
    public static final int CKM_SHA256_RSA_PKCS_PSS   = 0x00000043;
    public static final int CKM_SHA384_RSA_PKCS_PSS   = 0x00000044;
    public static final int CKM_SHA512_RSA_PKCS_PSS   = 0x00000045;
    public static final int CKM_SHA224_RSA_PKCS       = 0x00000046;
    public static final int CKM_SHA224_RSA_PKCS_PSS   = 0x00000047;
    /**
     * Placed among the 0x4x RSA signature codes by value, but these are digest, HMAC and
     * key-derivation codes for the SHA-512/224, SHA-512/256 and SHA-512/t families.
     */
    public static final int CKM_SHA512_224                   = 0x00000048;
    public static final int CKM_SHA512_224_HMAC               = 0x00000049;
    public static final int CKM_SHA512_224_HMAC_GENERAL     = 0x0000004A;
    public static final int CKM_SHA512_224_KEY_DERIVATION   = 0x0000004B;
    public static final int CKM_SHA512_256               = 0x0000004C;
    public static final int CKM_SHA512_256_HMAC               = 0x0000004D;
    public static final int CKM_SHA512_256_HMAC_GENERAL     = 0x0000004E;
    public static final int CKM_SHA512_256_KEY_DERIVATION   = 0x0000004F;
    public static final int CKM_SHA512_T              = 0x00000050;
    public static final int CKM_SHA512_T_HMAC         = 0x00000051;
    public static final int CKM_SHA512_T_HMAC_GENERAL = 0x00000052;
    public static final int CKM_SHA512_T_KEY_DERIVATION  = 0x00000053;
    public static final int CKM_SHA3_256_RSA_PKCS       = 0x00000060;
    public static final int CKM_SHA3_384_RSA_PKCS       = 0x00000061;
    public static final int CKM_SHA3_512_RSA_PKCS       = 0x00000062;
    public static final int CKM_SHA3_256_RSA_PKCS_PSS   = 0x00000063;
    public static final int CKM_SHA3_384_RSA_PKCS_PSS   = 0x00000064;
    public static final int CKM_SHA3_512_RSA_PKCS_PSS   = 0x00000065;
    public static final int CKM_SHA3_224_RSA_PKCS       = 0x00000066;
    public static final int CKM_SHA3_224_RSA_PKCS_PSS   = 0x00000067;
    public static final int CKM_RC2_KEY_GEN           = 0x00000100;
    public static final int CKM_RC2_ECB               = 0x00000101;
    public static final int CKM_RC2_CBC               = 0x00000102;
    public static final int CKM_RC2_MAC               = 0x00000103;

    public static final int CKM_RC2_MAC_GENERAL       = 0x00000104;
    public static final int CKM_RC2_CBC_PAD           = 0x00000105;

    public static final int CKM_RC4_KEY_GEN           = 0x00000110;
    public static final int CKM_RC4                   = 0x00000111;
    public static final int CKM_DES_KEY_GEN           = 0x00000120;
    public static final int CKM_DES_ECB               = 0x00000121;
    public static final int CKM_DES_CBC               = 0x00000122;
    public static final int CKM_DES_MAC               = 0x00000123;

    public static final int CKM_DES_MAC_GENERAL       = 0x00000124;
    public static final int CKM_DES_CBC_PAD           = 0x00000125;

    public static final int CKM_DES2_KEY_GEN          = 0x00000130;
    public static final int CKM_DES3_KEY_GEN          = 0x00000131;
    public static final int CKM_DES3_ECB              = 0x00000132;
    public static final int CKM_DES3_CBC              = 0x00000133;
    public static final int CKM_DES3_MAC              = 0x00000134;

    public static final int CKM_DES3_MAC_GENERAL      = 0x00000135;
    public static final int CKM_DES3_CBC_PAD          = 0x00000136;
    public static final int CKM_DES3_CMAC_GENERAL        = 0x00000137;
    public static final int CKM_DES3_CMAC                = 0x00000138;
    public static final int CKM_CDMF_KEY_GEN          = 0x00000140;
    public static final int CKM_CDMF_ECB              = 0x00000141;
    public static final int CKM_CDMF_CBC              = 0x00000142;
    public static final int CKM_CDMF_MAC              = 0x00000143;

    public static final int CKM_CDMF_MAC_GENERAL      = 0x00000144;
    public static final int CKM_CDMF_CBC_PAD          = 0x00000145;
    public static final int CKM_DES_OFB64              = 0x00000150;
    public static final int CKM_DES_OFB8               = 0x00000151;
    public static final int CKM_DES_CFB64              = 0x00000152;
    public static final int CKM_DES_CFB8               = 0x00000153;


    public static final int CKM_MD2                  = 0x00000200;
    public static final int CKM_MD2_HMAC             = 0x00000201;

    public static final int CKM_MD2_HMAC_GENERAL     = 0x00000202;

    public static final int CKM_MD5                  = 0x00000210;
    public static final int CKM_MD5_HMAC             = 0x00000211;

    public static final int CKM_MD5_HMAC_GENERAL     = 0x00000212;

    public static final int CKM_SHA_1                = 0x00000220;
    public static final int CKM_SHA_1_HMAC           = 0x00000221;

    public static final int CKM_SHA_1_HMAC_GENERAL   = 0x00000222;

    public static final int CKM_RIPEMD128            = 0x00000230;
    public static final int CKM_RIPEMD128_HMAC       = 0x00000231;

    public static final int CKM_RIPEMD128_HMAC_GENERAL = 0x00000232;

    public static final int CKM_RIPEMD160            = 0x00000240;
    public static final int CKM_RIPEMD160_HMAC       = 0x00000241;

    public static final int CKM_RIPEMD160_HMAC_GENERAL = 0x00000242;

    public static final int CKM_SHA256               = 0x00000250;
    public static final int CKM_SHA256_HMAC          = 0x00000251;

    public static final int CKM_SHA256_HMAC_GENERAL   = 0x00000252;
    /**
     * 0x253 and 0x254 are unused, so the SHA-224 family starts at 0x255 rather than right after
     * the SHA-256 codes.
     */
    public static final int CKM_SHA224                  = 0x00000255;
    public static final int CKM_SHA224_HMAC             = 0x00000256;
    public static final int CKM_SHA224_HMAC_GENERAL     = 0x00000257;

    public static final int CKM_SHA384                  = 0x00000260;
    public static final int CKM_SHA384_HMAC             = 0x00000261;
    public static final int CKM_SHA384_HMAC_GENERAL     = 0x00000262;

    public static final int CKM_SHA512                  = 0x00000270;
    public static final int CKM_SHA512_HMAC             = 0x00000271;
    public static final int CKM_SHA512_HMAC_GENERAL     = 0x00000272;

    public static final int CKM_SECURID_KEY_GEN       = 0x00000280;
    /**
     * 0x281 has no constant here, so a lookup of that value falls back to the hex form in
     * mechanismName.
     */
    public static final int CKM_SECURID               = 0x00000282;
    public static final int CKM_HOTP_KEY_GEN            = 0x00000290;
    public static final int CKM_HOTP                    = 0x00000291;
    /**
     * Declared before its key-generation code, yet it has the lower value (0x2A0 against 0x2A1).
     */
    public static final int CKM_ACTI                   = 0x000002A0;

    public static final int CKM_ACTI_KEY_GEN          = 0x000002A1;
    public static final int CKM_SHA3_256                 = 0x000002B0;
    public static final int CKM_SHA3_256_HMAC            = 0x000002B1;
    public static final int CKM_SHA3_256_HMAC_GENERAL    = 0x000002B2;
    public static final int CKM_SHA3_256_KEY_GEN         = 0x000002B3;
    public static final int CKM_SHA3_224                 = 0x000002B5;
    public static final int CKM_SHA3_224_HMAC            = 0x000002B6;
    public static final int CKM_SHA3_224_HMAC_GENERAL    = 0x000002B7;
    public static final int CKM_SHA3_224_KEY_GEN         = 0x000002B8;
    public static final int CKM_SHA3_384                 = 0x000002C0;
    public static final int CKM_SHA3_384_HMAC            = 0x000002C1;
    public static final int CKM_SHA3_384_HMAC_GENERAL    = 0x000002C2;
    public static final int CKM_SHA3_384_KEY_GEN         = 0x000002C3;
    public static final int CKM_SHA3_512                 = 0x000002D0;
    public static final int CKM_SHA3_512_HMAC            = 0x000002D1;
    public static final int CKM_SHA3_512_HMAC_GENERAL    = 0x000002D2;
    public static final int CKM_SHA3_512_KEY_GEN         = 0x000002D3;

    public static final int CKM_CAST_KEY_GEN          = 0x00000300;
    public static final int CKM_CAST_ECB              = 0x00000301;
    public static final int CKM_CAST_CBC              = 0x00000302;
    public static final int CKM_CAST_MAC              = 0x00000303;

    public static final int CKM_CAST_MAC_GENERAL      = 0x00000304;
    public static final int CKM_CAST_CBC_PAD          = 0x00000305;
    public static final int CKM_CAST3_KEY_GEN         = 0x00000310;
    public static final int CKM_CAST3_ECB             = 0x00000311;
    public static final int CKM_CAST3_CBC             = 0x00000312;
    public static final int CKM_CAST3_MAC             = 0x00000313;

    public static final int CKM_CAST3_MAC_GENERAL     = 0x00000314;
    public static final int CKM_CAST3_CBC_PAD         = 0x00000315;
    public static final int CKM_CAST5_KEY_GEN           = 0x00000320;
    /**
     * Shares its value with CKM_CAST5_KEY_GEN, and the next pair shares 0x321. A lookup by value
     * therefore cannot tell these names apart, and mechanismName returns one name for both.
     */
    public static final int CKM_CAST128_KEY_GEN         = 0x00000320;
    public static final int CKM_CAST5_ECB               = 0x00000321;
    public static final int CKM_CAST128_ECB             = 0x00000321;
    public static final int CKM_CAST128_CBC             = 0x00000322;
    public static final int CKM_CAST128_MAC             = 0x00000323;
    public static final int CKM_CAST128_MAC_GENERAL     = 0x00000324;
    public static final int CKM_CAST128_CBC_PAD         = 0x00000325;
    public static final int CKM_RC5_KEY_GEN           = 0x00000330;
    public static final int CKM_RC5_ECB               = 0x00000331;
    public static final int CKM_RC5_CBC               = 0x00000332;
    public static final int CKM_RC5_MAC               = 0x00000333;

    public static final int CKM_RC5_MAC_GENERAL       = 0x00000334;
    public static final int CKM_RC5_CBC_PAD           = 0x00000335;
    public static final int CKM_IDEA_KEY_GEN          = 0x00000340;
    public static final int CKM_IDEA_ECB              = 0x00000341;
    public static final int CKM_IDEA_CBC              = 0x00000342;
    public static final int CKM_IDEA_MAC              = 0x00000343;

    public static final int CKM_IDEA_MAC_GENERAL      = 0x00000344;
    public static final int CKM_IDEA_CBC_PAD          = 0x00000345;

    public static final int CKM_GENERIC_SECRET_KEY_GEN = 0x00000350;
    public static final int CKM_CONCATENATE_BASE_AND_KEY = 0x00000360;
    public static final int CKM_CONCATENATE_BASE_AND_DATA = 0x00000362;

    public static final int CKM_CONCATENATE_DATA_AND_BASE = 0x00000363;
    public static final int CKM_XOR_BASE_AND_DATA     = 0x00000364;
    public static final int CKM_EXTRACT_KEY_FROM_KEY  = 0x00000365;
    public static final int CKM_SSL3_PRE_MASTER_KEY_GEN = 0x00000370;
    public static final int CKM_SSL3_MASTER_KEY_DERIVE = 0x00000371;
    public static final int CKM_SSL3_KEY_AND_MAC_DERIVE = 0x00000372;
    public static final int CKM_SSL3_MASTER_KEY_DERIVE_DH = 0x00000373;
    public static final int CKM_TLS_PRE_MASTER_KEY_GEN = 0x00000374;
    public static final int CKM_TLS_MASTER_KEY_DERIVE = 0x00000375;
    public static final int CKM_TLS_KEY_AND_MAC_DERIVE = 0x00000376;
    public static final int CKM_TLS_MASTER_KEY_DERIVE_DH = 0x00000377;
    public static final int CKM_TLS_PRF                = 0x00000378;
    public static final int CKM_SSL3_MD5_MAC          = 0x00000380;
    public static final int CKM_SSL3_SHA1_MAC         = 0x00000381;
    public static final int CKM_MD5_KEY_DERIVATION    = 0x00000390;
    public static final int CKM_MD2_KEY_DERIVATION    = 0x00000391;
    public static final int CKM_SHA1_KEY_DERIVATION   = 0x00000392;
    public static final int CKM_SHA256_KEY_DERIVATION = 0x00000393;
    public static final int CKM_SHA384_KEY_DERIVATION = 0x00000394;
    public static final int CKM_SHA512_KEY_DERIVATION = 0x00000395;
    public static final int CKM_SHA224_KEY_DERIVATION = 0x00000396;
    public static final int CKM_SHA3_256_KEY_DERIVE      = 0x00000397;
    public static final int CKM_SHA3_224_KEY_DERIVE      = 0x00000398;
    public static final int CKM_SHA3_384_KEY_DERIVE      = 0x00000399;
    public static final int CKM_SHA3_512_KEY_DERIVE      = 0x0000039A;
    public static final int CKM_SHAKE_128_KEY_DERIVE      = 0x0000039B;
    public static final int CKM_SHAKE_256_KEY_DERIVE      = 0x0000039C;
    public static final int CKM_PBE_MD2_DES_CBC       = 0x000003A0;
    public static final int CKM_PBE_MD5_DES_CBC       = 0x000003A1;
    public static final int CKM_PBE_MD5_CAST_CBC      = 0x000003A2;
    public static final int CKM_PBE_MD5_CAST3_CBC     = 0x000003A3;
    public static final int CKM_PBE_MD5_CAST128_CBC   = 0x000003A4;
    public static final int CKM_PBE_SHA1_CAST128_CBC  = 0x000003A5;
    public static final int CKM_PBE_SHA1_RC4_128      = 0x000003A6;
    public static final int CKM_PBE_SHA1_RC4_40       = 0x000003A7;
    public static final int CKM_PBE_SHA1_DES3_EDE_CBC = 0x000003A8;
    public static final int CKM_PBE_SHA1_DES2_EDE_CBC = 0x000003A9;
    public static final int CKM_PBE_SHA1_RC2_128_CBC  = 0x000003AA;
    public static final int CKM_PBE_SHA1_RC2_40_CBC   = 0x000003AB;
    public static final int CKM_PKCS5_PBKD2           = 0x000003B0;
    public static final int CKM_PBA_SHA1_WITH_SHA1_HMAC = 0x000003C0;
    public static final int CKM_WTLS_PRE_MASTER_KEY_GEN = 0x000003D0;
    public static final int CKM_WTLS_MASTER_KEY_DERIVE  = 0x000003D1;
    public static final int CKM_WTLS_MASTER_KEY_DERIVE_DH_ECC = 0x000003D2;
    public static final int CKM_WTLS_PRF                = 0x000003D3;
    public static final int CKM_WTLS_SERVER_KEY_AND_MAC_DERIVE = 0x000003D4;
    public static final int CKM_WTLS_CLIENT_KEY_AND_MAC_DERIVE = 0x000003D5;
    public static final int CKM_TLS10_MAC_SERVER = 0x000003D6;
    public static final int CKM_TLS10_MAC_CLIENT = 0x000003D7;
    public static final int CKM_TLS12_MAC = 0x000003D8;
    public static final int CKM_TLS12_KDF = 0x000003D9;
    public static final int CKM_TLS12_MASTER_KEY_DERIVE     = 0x000003E0;
    public static final int CKM_TLS12_KEY_AND_MAC_DERIVE    = 0x000003E1;
    public static final int CKM_TLS12_MASTER_KEY_DERIVE_DH  = 0x000003E2;
    public static final int CKM_TLS12_KEY_SAFE_DERIVE       = 0x000003E3;
    public static final int CKM_TLS_MAC                     = 0x000003E4;
    public static final int CKM_TLS_KDF                     = 0x000003E5;
    public static final int CKM_KEY_WRAP_LYNKS        = 0x00000400;
    public static final int CKM_KEY_WRAP_SET_OAEP     = 0x00000401;
    public static final int CKM_CMS_SIG                        = 0x00000500;
    public static final int CKM_KIP_DERIVE            = 0x00000510;
    public static final int CKM_KIP_WRAP              = 0x00000511;
    public static final int CKM_KIP_MAC               = 0x00000512;
    public static final int CKM_CAMELLIA_KEY_GEN         = 0x00000550;
    public static final int CKM_CAMELLIA_ECB             = 0x00000551;
    public static final int CKM_CAMELLIA_CBC             = 0x00000552;
    public static final int CKM_CAMELLIA_MAC             = 0x00000553;
    public static final int CKM_CAMELLIA_MAC_GENERAL     = 0x00000554;
    public static final int CKM_CAMELLIA_CBC_PAD         = 0x00000555;
    public static final int CKM_CAMELLIA_ECB_ENCRYPT_DATA= 0x00000556;
    public static final int CKM_CAMELLIA_CBC_ENCRYPT_DATA= 0x00000557;
    public static final int CKM_CAMELLIA_CTR             = 0x00000558;
    public static final int CKM_ARIA_KEY_GEN             = 0x00000560;

    public static final int CKM_ARIA_ECB                 = 0x00000561;
    public static final int CKM_ARIA_CBC                 = 0x00000562;
    public static final int CKM_ARIA_MAC                 = 0x00000563;
    public static final int CKM_ARIA_MAC_GENERAL         = 0x00000564;
    public static final int CKM_ARIA_CBC_PAD             = 0x00000565;
    public static final int CKM_ARIA_ECB_ENCRYPT_DATA    = 0x00000566;
    public static final int CKM_ARIA_CBC_ENCRYPT_DATA    = 0x00000567;
    public static final int CKM_SEED_KEY_GEN             = 0x00000650;
    public static final int CKM_SEED_ECB                 = 0x00000651;
    public static final int CKM_SEED_CBC                 = 0x00000652;
    public static final int CKM_SEED_MAC                 = 0x00000653;
    public static final int CKM_SEED_MAC_GENERAL         = 0x00000654;
    public static final int CKM_SEED_CBC_PAD             = 0x00000655;
    public static final int CKM_SEED_ECB_ENCRYPT_DATA    = 0x00000656;
    public static final int CKM_SEED_CBC_ENCRYPT_DATA    = 0x00000657;
    public static final int CKM_SKIPJACK_KEY_GEN      = 0x00001000;
    public static final int CKM_SKIPJACK_ECB64        = 0x00001001;
    public static final int CKM_SKIPJACK_CBC64        = 0x00001002;
    public static final int CKM_SKIPJACK_OFB64        = 0x00001003;
    public static final int CKM_SKIPJACK_CFB64        = 0x00001004;
    public static final int CKM_SKIPJACK_CFB32        = 0x00001005;
    public static final int CKM_SKIPJACK_CFB16        = 0x00001006;
    public static final int CKM_SKIPJACK_CFB8         = 0x00001007;
    public static final int CKM_SKIPJACK_WRAP         = 0x00001008;
    public static final int CKM_SKIPJACK_PRIVATE_WRAP = 0x00001009;
    /**
     * Lower-case hex has the same value as upper-case, so this is 0x100A.
     */
    public static final int CKM_SKIPJACK_RELAYX       = 0x0000100a;
    public static final int CKM_KEA_KEY_PAIR_GEN      = 0x00001010;
    public static final int CKM_KEA_KEY_DERIVE        = 0x00001011;
    public static final int CKM_KEA_DERIVE            = 0x00001012;
    public static final int CKM_FORTEZZA_TIMESTAMP    = 0x00001020;
    public static final int CKM_BATON_KEY_GEN         = 0x00001030;
    public static final int CKM_BATON_ECB128          = 0x00001031;
    public static final int CKM_BATON_ECB96           = 0x00001032;
    public static final int CKM_BATON_CBC128          = 0x00001033;
    public static final int CKM_BATON_COUNTER         = 0x00001034;
    public static final int CKM_BATON_SHUFFLE         = 0x00001035;
    public static final int CKM_BATON_WRAP            = 0x00001036;

    public static final int CKM_EC_KEY_PAIR_GEN       = 0x00001040;

    public static final int CKM_ECDSA                 = 0x00001041;
    public static final int CKM_ECDSA_SHA1            = 0x00001042;
    public static final int CKM_ECDSA_SHA224            = 0x00001043;
    public static final int CKM_ECDSA_SHA256            = 0x00001044;
    public static final int CKM_ECDSA_SHA384            = 0x00001045;
    public static final int CKM_ECDSA_SHA512            = 0x00001046;

    public static final int CKM_ECDH1_DERIVE            = 0x00001050;
    public static final int CKM_ECDH1_COFACTOR_DERIVE   = 0x00001051;
    public static final int CKM_ECMQV_DERIVE            = 0x00001052;

    public static final int CKM_ECDH_AES_KEY_WRAP       = 0x00001053;
    public static final int CKM_RSA_AES_KEY_WRAP        = 0x00001054;

    public static final int CKM_JUNIPER_KEY_GEN         = 0x00001060;
    public static final int CKM_JUNIPER_ECB128          = 0x00001061;
    public static final int CKM_JUNIPER_CBC128          = 0x00001062;
    public static final int CKM_JUNIPER_COUNTER         = 0x00001063;
    public static final int CKM_JUNIPER_SHUFFLE         = 0x00001064;
    public static final int CKM_JUNIPER_WRAP            = 0x00001065;
    public static final int CKM_FASTHASH                = 0x00001070;
    public static final int CKM_AES_KEY_GEN             = 0x00001080;
    public static final int CKM_AES_ECB                 = 0x00001081;
    public static final int CKM_AES_CBC                 = 0x00001082;
    public static final int CKM_AES_MAC                 = 0x00001083;
    public static final int CKM_AES_MAC_GENERAL         = 0x00001084;
    public static final int CKM_AES_CBC_PAD             = 0x00001085;
    public static final int CKM_AES_CTR                 = 0x00001086;
    public static final int CKM_AES_GCM                 = 0x00001087;
    public static final int CKM_AES_CCM                 = 0x00001088;
    public static final int CKM_AES_CTS                 = 0x00001089;
    public static final int CKM_AES_CMAC                = 0x0000108A;
    public static final int CKM_AES_CMAC_GENERAL        = 0x0000108B;
    public static final int CKM_AES_XCBC_MAC            = 0x0000108C;
    public static final int CKM_AES_XCBC_MAC_96         = 0x0000108D;
    public static final int CKM_AES_GMAC                = 0x0000108E;
    public static final int CKM_BLOWFISH_KEY_GEN        = 0x00001090;
    public static final int CKM_BLOWFISH_CBC            = 0x00001091;
    public static final int CKM_TWOFISH_KEY_GEN         = 0x00001092;
    public static final int CKM_TWOFISH_CBC             = 0x00001093;
    public static final int CKM_BLOWFISH_CBC_PAD        = 0x00001094;
    public static final int CKM_TWOFISH_CBC_PAD         = 0x00001095;
    public static final int CKM_DES_ECB_ENCRYPT_DATA    = 0x00001100;
    public static final int CKM_DES_CBC_ENCRYPT_DATA    = 0x00001101;
    public static final int CKM_DES3_ECB_ENCRYPT_DATA   = 0x00001102;
    public static final int CKM_DES3_CBC_ENCRYPT_DATA   = 0x00001103;
    public static final int CKM_AES_ECB_ENCRYPT_DATA    = 0x00001104;
    public static final int CKM_AES_CBC_ENCRYPT_DATA    = 0x00001105;

    public static final int CKM_GOSTR3410_KEY_PAIR_GEN      = 0x00001200;
    public static final int CKM_GOSTR3410                   = 0x00001201;
    public static final int CKM_GOSTR3410_WITH_GOSTR3411    = 0x00001202;
    public static final int CKM_GOSTR3410_KEY_WRAP          = 0x00001203;
    public static final int CKM_GOSTR3410_DERIVE            = 0x00001204;

    public static final int CKM_GOSTR3411       = 0x00001210;
    public static final int CKM_GOSTR3411_HMAC  = 0x00001211;

    public static final int CKM_GOST28147_KEY_GEN   = 0x00001220;
    public static final int CKM_GOST28147_ECB       = 0x00001221;
    public static final int CKM_GOST28147           = 0x00001222;
    public static final int CKM_GOST28147_MAC       = 0x00001223;
    public static final int CKM_GOST28147_KEY_WRAP  = 0x00001224;

    public static final int CKM_DSA_PARAMETER_GEN   = 0x00002000;
    public static final int CKM_DH_PKCS_PARAMETER_GEN   = 0x00002001;
    public static final int CKM_X9_42_DH_PARAMETER_GEN  = 0x00002002;

    /**
     * Both DSA parameter-generation variants follow the plain parameter-generation codes at 0x2003
     * and 0x2004.
     */
    public static final int CKM_DSA_PROBABLISTIC_PARAMETER_GEN  = 0x00002003;
    public static final int CKM_DSA_SHAWE_TAYLOR_PARAMETER_GEN  = 0x00002004;
    /**
     * These AES feedback modes sit in the 0x21xx block, far from the AES codes at 0x108x, so range
     * checks over the AES block would miss them.
     */
    public static final int CKM_AES_OFB                = 0x00002104;
    public static final int CKM_AES_CFB64              = 0x00002105;
    public static final int CKM_AES_CFB8               = 0x00002106;
    public static final int CKM_AES_CFB128             = 0x00002107;
    public static final int CKM_AES_CFB1               = 0x00002108;

    public static final int CKM_AES_KEY_WRAP           = 0x00002109;
    public static final int CKM_AES_KEY_WRAP_PAD       = 0x0000210A;

    public static final int CKM_RSA_PKCS_TPM_1_1       = 0x00004001;
    public static final int CKM_RSA_PKCS_OAEP_TPM_1_1  = 0x00004002;

    /**
     * As a Java int this value is negative (Integer.MIN_VALUE), and vendor codes built from it are
     * negative too. List contains checks and Integer.toHexString still handle them, because
     * equality is by value and the hex form is unsigned. For example, 0x80000001 prints as
     * "0x80000001".
     */
    public static final int CKM_VENDOR_DEFINED        = 0x80000000;

    /**
     * Declared after the vendor constant but numbered 0x1047 to 0x104A, directly after
     * CKM_ECDSA_SHA512 at 0x1046.
     */
    public static final int CKM_ECDSA_SHA3_224        = 0x00001047;
    public static final int CKM_ECDSA_SHA3_256        = 0x00001048;
    public static final int CKM_ECDSA_SHA3_384        = 0x00001049;
    public static final int CKM_ECDSA_SHA3_512        = 0x0000104A;

    /**
     * Mask-generation function ids form a separate number space that overlaps the mechanism codes.
     * For example, CKG_MGF1_SHA1 equals CKM_RSA_PKCS (both 1). They lack the CKM_ prefix used to
     * build theMechanismTypes.
     */
    public static final int CKG_MGF1_SHA3_224   = 0x00000006;

    public static final int CKG_MGF1_SHA3_256   = 0x00000007;

    public static final int CKG_MGF1_SHA3_384   = 0x00000008;

    public static final int CKG_MGF1_SHA3_512   = 0x00000009;
    /**
     * The SHA-1 to SHA-224 ids take 1 to 5 and the SHA-3 ids take 6 to 9, even though the SHA-3
     * ids are declared first.
     */
    public static final int CKG_MGF1_SHA1       = 0x00000001;
    public static final int CKG_MGF1_SHA256     = 0x00000002;
    public static final int CKG_MGF1_SHA384     = 0x00000003;
    public static final int CKG_MGF1_SHA512     = 0x00000004;
    public static final int CKG_MGF1_SHA224     = 0x00000005;

    //constants for mechanism types end

    private static final List<Integer> theRsaKeyGenMechanismsList = new ArrayList<Integer>();
    /**
     * Holds only CKM_DSA_KEY_PAIR_GEN and has no add method, so it stays a single-entry list.
     */
    private static final List<Integer> theDsaKeyGenMechanismsList = new ArrayList<Integer>();
    /**
     * Holds only CKM_EC_KEY_PAIR_GEN, has no add method, and is what isECDSAKeyGenMechanism
     * searches.
     */
    private static final List<Integer> theEcdsaKeyGenMechanismsList = new ArrayList<Integer>();
    /**
     * Contains the PSS codes copied in at class init plus the other RSA signature codes. A code
     * added later through addRSASSAPSSSignatureMechanism is not copied here.
     */
    static final List<Integer> theRsaSignatureMechanismsList = new ArrayList<Integer>();

    /**
     * Public and mutable, so code outside this class can add or remove PSS codes directly without
     * going through addRSASSAPSSSignatureMechanism.
     */
    public static final List<Integer> theRsaPssSignatureMechanismsList = new ArrayList<Integer>();

    /**
     * Package-private, so classes in this package can reach it directly as well as through
     * addDSASignatureMechanism.
     */
    static final List<Integer> theDsaSignMechanismsList   = new ArrayList<Integer>();

    /**
     * Package-private like the DSA list. It starts with the ten ECDSA codes from the static block.
     */
    static final List<Integer> theEcdsaSignMechanismsList = new ArrayList<Integer>();

    static {
        // The RSA key-generation list holds two codes: the PKCS key-pair and the X9.31 key-pair
        // generators.
        theRsaKeyGenMechanismsList.add(Mechanism.CKM_RSA_PKCS_KEY_PAIR_GEN);
        theRsaKeyGenMechanismsList.add(Mechanism.CKM_RSA_X9_31_KEY_PAIR_GEN);
        theDsaKeyGenMechanismsList.add(Mechanism.CKM_DSA_KEY_PAIR_GEN);
        theEcdsaKeyGenMechanismsList.add(Mechanism.CKM_EC_KEY_PAIR_GEN);

        // The PSS list must be filled before the next statement copies it. Reversing the two would
        // leave every PSS code out of the RSA signature list.
        theRsaPssSignatureMechanismsList.addAll(Arrays.asList(Mechanism.CKM_RSA_PKCS_PSS, Mechanism.CKM_SHA1_RSA_PKCS_PSS, Mechanism.CKM_SHA224_RSA_PKCS_PSS, Mechanism.CKM_SHA256_RSA_PKCS_PSS, Mechanism.CKM_SHA384_RSA_PKCS_PSS, Mechanism.CKM_SHA512_RSA_PKCS_PSS, Mechanism.CKM_SHA3_224_RSA_PKCS_PSS, Mechanism.CKM_SHA3_256_RSA_PKCS_PSS, Mechanism.CKM_SHA3_384_RSA_PKCS_PSS, Mechanism.CKM_SHA3_512_RSA_PKCS_PSS));

        // addAll copies the entries at this moment. Later changes to the PSS list do not reach the
        // RSA list.
        theRsaSignatureMechanismsList.addAll(theRsaPssSignatureMechanismsList);
        // Adds the sixteen non-PSS RSA codes, including raw CKM_RSA_PKCS, CKM_RSA_9796,
        // CKM_RSA_X_509 and CKM_RSA_X9_31. CKM_MD2_RSA_PKCS and CKM_SHA1_RSA_X9_31 are not listed,
        // so isRSASignatureMechanism reports false for them unless they are registered.
        theRsaSignatureMechanismsList.addAll(Arrays.asList(Mechanism.CKM_RSA_PKCS, Mechanism.CKM_MD5_RSA_PKCS, Mechanism.CKM_RIPEMD128_RSA_PKCS, Mechanism.CKM_RIPEMD160_RSA_PKCS, Mechanism.CKM_SHA1_RSA_PKCS, Mechanism.CKM_SHA224_RSA_PKCS, Mechanism.CKM_SHA256_RSA_PKCS, Mechanism.CKM_SHA384_RSA_PKCS, Mechanism.CKM_SHA512_RSA_PKCS, Mechanism.CKM_SHA3_224_RSA_PKCS, Mechanism.CKM_SHA3_256_RSA_PKCS, Mechanism.CKM_SHA3_384_RSA_PKCS, Mechanism.CKM_SHA3_512_RSA_PKCS, Mechanism.CKM_RSA_9796, Mechanism.CKM_RSA_X_509, Mechanism.CKM_RSA_X9_31));

        // Ten DSA codes: raw DSA, the five SHA-1/SHA-2 variants and the four SHA-3 variants.
        theDsaSignMechanismsList.addAll(Arrays.asList(Mechanism.CKM_DSA, Mechanism.CKM_DSA_SHA1, Mechanism.CKM_DSA_SHA224, Mechanism.CKM_DSA_SHA256, Mechanism.CKM_DSA_SHA384, Mechanism.CKM_DSA_SHA512, Mechanism.CKM_DSA_SHA3_224, Mechanism.CKM_DSA_SHA3_256, Mechanism.CKM_DSA_SHA3_384, Mechanism.CKM_DSA_SHA3_512));

        // Ten ECDSA codes arranged the same way as the DSA list: raw ECDSA, five SHA-1/SHA-2
        // variants and four SHA-3 variants.
        theEcdsaSignMechanismsList.addAll(Arrays.asList(Mechanism.CKM_ECDSA, Mechanism.CKM_ECDSA_SHA1, Mechanism.CKM_ECDSA_SHA224, Mechanism.CKM_ECDSA_SHA256, Mechanism.CKM_ECDSA_SHA384, Mechanism.CKM_ECDSA_SHA512, Mechanism.CKM_ECDSA_SHA3_224, Mechanism.CKM_ECDSA_SHA3_256, Mechanism.CKM_ECDSA_SHA3_384, Mechanism.CKM_ECDSA_SHA3_512));
    }

    /**
     * Maps a code to its CKM_ name for mechanismName. Codes that appear here under two names, such
     * as 0x320, map to a single entry.
     */
    private static final Map<Integer, String> theMechanismTypes = Pkcs11.initIntConstantStrings(Mechanism.class, "CKM_");

    /**
     * Computed once during class initialization, so later changes to os.name or the architecture
     * properties do not affect it. intToByte reads it for both slot width and byte offset.
     */
    protected static final int CK_LONG_SIZE_IN_BYTES = getCkLongSizeInBytes();

    /**
     * Computed once at class init from is64BitArchitecture alone, so unlike the CK_LONG size it
     * ignores the operating system. On 64-bit Windows the long size is 4 but this is 8.
     */
    protected static final int CK_VOID_PTR_SIZE_IN_BYTES = getCkVoidPtrSizeInBytes();

    /**
     * Creates a new Mechanism instance.
     */
    public Mechanism(int mechanism) {
        // The parameter field stays null here.
        myMechanism = mechanism;
    }

    /**
     * Creates a new Mechanism instance with the given mechanism parameter.
     *
     * @param mechanism
     * @param iv the mechanism parameter
     */
    public Mechanism(int mechanism, byte[] iv) {
        // The array is stored by reference, not copied. Later changes the caller makes to it show
        // up in getMechanismParameter and toString.
        myMechanism = mechanism;
        myMechanismParameter = iv;
    }

    /**
     * Returns the stored array itself, or null for a mechanism built without one. Writing into the
     * result changes this mechanism's parameter.
     */
    public byte[] getMechanismParameter() {
        return myMechanismParameter;
    }

    /**
     * stores the passed int value in the passed byteArray
     *
     * @param number
     * @param byteArrayToStoreResult
     * @param longOffset where to start in the byteArray
     */
    void intToByte(int number, byte[] byteArrayToStoreResult, int longOffset) {
        // longOffset counts CK_LONG slots, not bytes. With 8-byte longs, longOffset 2 starts at
        // byte 16, and with 4-byte longs it starts at byte 8. The array must hold at least
        // (longOffset + 1) * CK_LONG_SIZE_IN_BYTES bytes, otherwise an
        // ArrayIndexOutOfBoundsException is thrown part-way through.
        int offset = longOffset * CK_LONG_SIZE_IN_BYTES;

        // Writes little-endian on every platform. For example, 0x01020304 with 8-byte longs at
        // offset 0 gives 04 03 02 01 00 00 00 00.
        for (int i = 0; i < CK_LONG_SIZE_IN_BYTES; i++) {
            if (i < 4) {
                byteArrayToStoreResult[offset + i] = (byte) (number & 0xff);
                // The unsigned shift keeps the sign bit from spreading into the lower bytes as
                // they are taken. A negative int such as -1 becomes ff ff ff ff 00 00 00 00 in an
                // 8-byte slot, so it is not sign-extended to 64 bits.
                number >>>= 8;
            } else {
                byteArrayToStoreResult[offset + i] = 0; // bytes beyond the 4 int bytes are zero-filled
            }
        }
    }

    /**
     * Returns the mechanism used by this object.
     */
    public int mechanism() {
        return myMechanism;
    }

    /**
     * Returns a string representation of this mechanism.
     */
    public String mechanismName() {
        // Delegates to the static lookup, so a code unknown to the name table prints as hex here
        // too.
        return mechanismName(myMechanism);
    }

    /**
     * Returns a string representation of the specified mechanism.
     */
    public static String mechanismName(int aMechanism) {
        // A boxed lookup keyed by the int value, so any registered name for that value is returned
        // regardless of which constant the caller used.
        String name = theMechanismTypes.get(aMechanism);

        if (name == null) {
            // Falls back to unpadded lower-case unsigned hex. For example, 0x1A0 gives "0x1a0" and
            // the vendor code 0x80000001 gives "0x80000001". Codes added only through the add
            // methods also land here, because those methods do not touch the name table.
            name = "0x" + Integer.toHexString(aMechanism);
        }

        return name;
    }

    public String toString() {

        // Shows "NAME=hex" when a parameter array is present, with the hex text produced by
        // HexConv. A null parameter gives just the name.
        return (myMechanismParameter != null ? (mechanismName() + '=' + HexConv.toHexString(myMechanismParameter))
                : mechanismName());
    }

    /**
     * Adds a custom DSA signature mechanism.
     */
    public static void addDSASignatureMechanism(int aMechanism) {
        // Appends without checking for duplicates. A repeated add leaves two equal entries, which
        // contains still treats as one match. The change applies to every caller in the JVM.
        theDsaSignMechanismsList.add(aMechanism);
    }

    /**
     * Adds a custom ECDSA signature mechanism.
     */
    public static void addECDSASignatureMechanism(int aMechanism) {
        // Appends to the shared ECDSA list, and isECDSASignatureMechanism reports true for the
        // code from then on. Duplicates are kept.
        theEcdsaSignMechanismsList.add(aMechanism);
    }

    /**
     * Adds a custom RSA signature mechanism.
     */
    public static void addRSASignatureMechanism(int aMechanism) {
        // Appends to the combined RSA list only. The code is not added to the PSS list, so
        // isRSASSAPSSSignatureMechanism stays false for it.
        theRsaSignatureMechanismsList.add(aMechanism);
    }

    /**
     * Adds a custom RSA SSA PSS signature mechanism.
     */
    public static void addRSASSAPSSSignatureMechanism(int aMechanism) {
        // Adds only to the PSS list. For isRSASignatureMechanism to also report true, the code
        // must be passed to addRSASignatureMechanism as well.
        theRsaPssSignatureMechanismsList.add(aMechanism);
    }

    /**
     * Checks if the specified mechanism is a RSA key generation mechanism.
     */
    public static boolean isRSAKeyGenMechanism(int aMechanism) {
        // Autoboxes the int and compares by value, so it is a linear scan over the two built-in
        // RSA key-generation codes.
        return theRsaKeyGenMechanismsList.contains(aMechanism);
    }

    /**
     * Checks if the specified mechanism is a DSA key generation mechanism.
     */
    public static boolean isDSAKeyGenMechanism(int aMechanism) {
        // Matches only CKM_DSA_KEY_PAIR_GEN, because the list has no add method.
        return theDsaKeyGenMechanismsList.contains(aMechanism);
    }

    /**
     * Checks if the specified mechanism is a ECDSA key generation mechanism.
     */
    public static boolean isECDSAKeyGenMechanism(int aMechanism) {
        // Matches only CKM_EC_KEY_PAIR_GEN.
        return theEcdsaKeyGenMechanismsList.contains(aMechanism);
    }

    /**
     * Checks if the specified mechanism is a RSA signature mechanism.
     */
    public static boolean isRSASignatureMechanism(int aMechanism) {
        // True for every PSS code present at class init and for every code added through
        // addRSASignatureMechanism, but not for PSS codes added later.
        return theRsaSignatureMechanismsList.contains(aMechanism);
    }

    /**
     * Checks if the specified mechanism is a RSA SSA PSS signature mechanism.
     */
    public static boolean isRSASSAPSSSignatureMechanism(int aMechanism) {
        // True only for the ten built-in PSS codes and those added through
        // addRSASSAPSSSignatureMechanism or directly to the public list.
        return theRsaPssSignatureMechanismsList.contains(aMechanism);
    }

    /**
     * Checks if the specified mechanism is a DSA signature mechanism.
     */
    public static boolean isDSASignatureMechanism(int aMechanism) {
        // Searches the DSA signature list, which starts with ten codes and grows through
        // addDSASignatureMechanism.
        return theDsaSignMechanismsList.contains(aMechanism);
    }

    /**
     * Checks if the specified mechanism is a ECDSA signature mechanism.
     */
    public static boolean isECDSASignatureMechanism(int aMechanism) {
        // Searches the ECDSA signature list, which holds the ten built-in codes plus any added
        // later.
        return theEcdsaSignMechanismsList.contains(aMechanism);
    }

    /**
     * return the size of the CK_LONG type
     *
     * @return 4 on Windows and on 32bit systems, 8 on other 64bit systems
     */
    private static int getCkLongSizeInBytes() {
        // Stays 4 unless the platform is both non-Windows and 64-bit.
        int size = 4;

        // A missing os.name leaves the size at 4 even on a 64-bit JVM, because the null check
        // below skips the architecture test.
        String s = System.getProperty("os.name");
        // Windows keeps a 4-byte C long on 64-bit builds. The locale-fixed lower-casing makes the
        // prefix test independent of the default locale.
        if ((s != null) && !s.toLowerCase(Locale.ENGLISH).startsWith("windows")) {
            if (is64BitArchitecture()) {
                size = 8;
            }
        }
        return(size);
    }

    /**
     *
     * @return size of void*: 4 bytes on 32 bit, 8 bytes on 64 bit, architecture based on the "sun.arch.data.model" system property
     */
    private static int getCkVoidPtrSizeInBytes() {
        // Depends only on the architecture check, so the pointer size can be 8 while the long size
        // stays 4, as on 64-bit Windows.
        return is64BitArchitecture() ? 8 : 4;
    }

    /**
     *
     * @return whether the JVM is 64bit: true if "jvm.is.x64" is set, otherwise true unless the "sun.arch.data.model" system property is "32"
     */
    static boolean is64BitArchitecture() {
        boolean is64;
        // Only whether the property is present matters, so any value, even "false" or "", makes
        // this return true.
        if (System.getProperty("jvm.is.x64") != null) {
            // the "jvm.is.x64" system property overrides all other settings
            is64 = true;

        } else {
            // Only an explicit "32" yields false. When the property is absent, the null comparison
            // is not equal to "32", so 64-bit is assumed.
            is64 = !"32".equals(System.getProperty("sun.arch.data.model"));
        }
        return is64;
    }

}
