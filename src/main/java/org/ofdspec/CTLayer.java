package org.ofdspec;

/**
 * 图层
 */
public class CTLayer extends CTPageBlock {
}
