package model;

/**
 * KYC details for a UserKyc request. The builder's appendKycDetails never reads them, so no
 * members are used.
 */
public class KycDetails {
}
