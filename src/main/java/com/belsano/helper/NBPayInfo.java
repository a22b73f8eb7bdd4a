/*
 * Carries the game's order fields unchanged into NB.pay, which sends each as a request parameter.
 * amount is kept as a String and is not parsed or checked here.
 */
package com.belsano.helper;

/**
 * The game's order: its own order id, the goods and the amount in yuan.
 */
public class NBPayInfo {
    private String cpOrderId;
    private String goodsId;
    private String goodsName;
    /**
     * Sent as-is in the amount parameter of the create-order request.
     */
    private String amount;

    public NBPayInfo(String cpOrderId, String goodsId, String goodsName, String amount) {
        this.cpOrderId = cpOrderId;
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.amount = amount;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "NBPayInfo{cpOrderId=" + cpOrderId + ", goodsId=" + goodsId + ", goodsName=" + goodsName + ", amount=" + amount + "}";
    }
}
