/*
 * Maps each category to the numeric id string YouTube uses for it. getId gives the value to send
 * with an upload.
 */
package com.calnobex.socialmedia.io.socialservices.video;

/** YouTube's standard video categories an upload can be filed under. */
public enum YoutubeCategory {
    FILM_AND_ANIMATION("1"),
    AUTOS_AND_VEHICLES("2"),
    MUSIC("10"),
    PETS_AND_ANIMALS("15"),
    SPORTS("17"),
    TRAVEL_AND_EVENTS("19"),
    GAMING("20"),
    PEOPLE_AND_BLOGS("22"),
    COMEDY("23"),
    ENTERTAINMENT("24"),
    NEWS_AND_POLITICS("25"),
    HOWTO_AND_STYLE("26"),
    EDUCATION("27"),
    SCIENCE_AND_TECHNOLOGY("28"),
    NONPROFITS_AND_ACTIVISM("29");

    /**
     * Kept as a String, the form in which it is passed on.
     */
    private final String id;

    YoutubeCategory(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
