package com.meldavo.homescreen;

/**
 * One card of the home screen: its header title and the kind of content it shows.
 */
public class CardDataModel {

    private String title;
    private CardType cardType;

    public CardDataModel(String title, CardType cardType) {
        this.title = title;
        this.cardType = cardType;
    }

    public String getTitle() {
        return title;
    }

    public CardType getCardType() {
        return cardType;
    }
}
