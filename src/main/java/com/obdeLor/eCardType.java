/*
 * GetCardType reports eUnKwon until a read has detected a type.
 */
package com.obdeLor;

/**
 * Card type of a read. eUnKwon asks NfcReadCard to detect it.
 */
public enum eCardType {
    eUnKwon,
    eTwoGeneralCard
}
