// Stand-in for the native-ad network's view binder: the ad row's layout and the ids of its views.
package com.mopub.nativeads;

/**
 * Builder setters write straight into one binder, and build() returns that same object, so setting
 * ids after build() still changes it.
 */
public class ViewBinder
{
    final int layoutId;
    int titleId, mainImageId, iconImageId, textId, privacyInformationIconImageId, callToActionId;

    private ViewBinder(int layoutId)
    {
        this.layoutId = layoutId;
    }

    public static class Builder
    {
        private final ViewBinder binder;

        public Builder(int layoutId)
        {
            binder = new ViewBinder(layoutId);
        }

        public Builder titleId(int id)
        {
            binder.titleId = id;
            return this;
        }

        public Builder mainImageId(int id)
        {
            binder.mainImageId = id;
            return this;
        }

        public Builder iconImageId(int id)
        {
            binder.iconImageId = id;
            return this;
        }

        public Builder textId(int id)
        {
            binder.textId = id;
            return this;
        }

        public Builder privacyInformationIconImageId(int id)
        {
            binder.privacyInformationIconImageId = id;
            return this;
        }

        public Builder callToActionId(int id)
        {
            binder.callToActionId = id;
            return this;
        }

        public ViewBinder build()
        {
            return binder;
        }
    }
}
