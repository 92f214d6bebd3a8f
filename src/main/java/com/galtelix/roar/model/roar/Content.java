/*
 * Holds the lists of one roar's content, filled by Jackson from JSON and passed between Android
 * components as a Parcel. The Parcel constructor must read the six lists in exactly the order
 * writeToParcel writes them: buttons, videos, images, models, texts, audios. Buttons take a
 * different path from the others because that list holds mixed subclasses.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.galtelix.roar.model.deserializer.ButtonListDeserializer;

import java.util.ArrayList;
import java.util.List;

/**
 * The AR content of a roar: buttons, videos, images, 3D models, texts and audios. Buttons become
 * the Button subclass their data.type names. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Content implements Parcelable {

    @JsonProperty("buttons")
    @JsonDeserialize(using = ButtonListDeserializer.class)
    private List<Button> buttons;

    @JsonProperty("videos")
    private List<Video> videos;

    @JsonProperty("images")
    private List<Image> images;

    @JsonProperty("models")
    private List<Model> models;

    @JsonProperty("texts")
    private List<Text> texts;

    @JsonProperty("audios")
    private List<Audio> audios;

    public Content() {
    }

    /**
     * Buttons are read with readList, which restores each button's own subclass; the other lists
     * are read with their CREATORs, in the order writeToParcel writes them.
     */
    protected Content(Parcel in) {
        // A fresh list is made before readList fills it, so buttons is never null after
        // unparceling, even if it was null when written. The other five lists come back null when
        // they were written as null.
        buttons = new ArrayList<>();
        in.readList(buttons, Button.class.getClassLoader());
        videos = in.createTypedArrayList(Video.CREATOR);
        images = in.createTypedArrayList(Image.CREATOR);
        models = in.createTypedArrayList(Model.CREATOR);
        texts = in.createTypedArrayList(Text.CREATOR);
        audios = in.createTypedArrayList(Audio.CREATOR);
    }

    /**
     * Returns the held list itself, so changes made through it change this Content. Any of the
     * lists may be null when its JSON key was absent, since none has an initial value.
     */
    @JsonProperty("buttons")
    public List<Button> getButtons() {
        return buttons;
    }

    @JsonProperty("videos")
    public List<Video> getVideos() {
        return videos;
    }

    @JsonProperty("images")
    public List<Image> getImages() {
        return images;
    }

    @JsonProperty("models")
    public List<Model> getModels() {
        return models;
    }

    @JsonProperty("texts")
    public List<Text> getTexts() {
        return texts;
    }

    @JsonProperty("audios")
    public List<Audio> getAudios() {
        return audios;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores each button together with its class, which the constructor's readList
        // needs to rebuild the right subclass. writeTypedList stores no class, so it fits only
        // lists whose element type is fixed by the CREATOR passed when reading.
        dest.writeList(buttons);
        dest.writeTypedList(videos);
        dest.writeTypedList(images);
        dest.writeTypedList(models);
        dest.writeTypedList(texts);
        dest.writeTypedList(audios);
    }

    @Override
    public String toString() {
        return "Content{" +
                "buttons=" + buttons +
                ", videos=" + videos +
                ", images=" + images +
                ", models=" + models +
                ", texts=" + texts +
                ", audios=" + audios +
                '}';
    }

    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };
}
