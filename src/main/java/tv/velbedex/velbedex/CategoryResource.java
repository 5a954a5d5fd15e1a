/*
 * Maps each PhoneCategory to its Android resources: a display name, a featured display name and a
 * filter icon. Each constant must share its name and ordinal with a PhoneCategory constant, which
 * the constructor checks, and the static block checks that both enums have the same number of
 * constants, so the two can be indexed interchangeably by ordinal. Lookups go either from a list
 * index or from a PhoneCategory to the matching constant, whose getters hand out raw resource ids
 * or resolve them through a Context.
 */
package tv.velbedex.velbedex;

import android.content.Context;
import android.graphics.drawable.Drawable;

import tv.velbedex.library.player.data.PhoneCategory;

public enum CategoryResource {
	All(
			R.string.category_all,
			R.string.category_all_featured,
			R.drawable.ico_filterall_normal
	),
	Technology(
			R.string.category_technology,
			R.string.category_technology_featured,
			R.drawable.ico_filtertechnology_normal
	),
	Sports(
			R.string.category_sports,
			R.string.category_sports_featured,
			R.drawable.ico_filtersports_normal
	),
	Entertainment(
			R.string.category_entertainment,
			R.string.category_entertainment_featured,
			R.drawable.ico_filterentertainment_normal
	),
	Gaming(
			R.string.category_gaming,
			R.string.category_gaming_featured,
			R.drawable.ico_filtergaming_normal
	),
	Music(
			R.string.category_music,
			R.string.category_music_featured,
			R.drawable.ico_filtermusic_normal
	),
	Animals(
			R.string.category_animals,
			R.string.category_animals_featured,
			R.drawable.ico_filteranimals_normal
	),
	_24_7(
			R.string.category_24_7,
			R.string.category_24_7_featured,
			R.drawable.ico_filter24p7_normal
	),
	News(
			R.string.category_news,
			R.string.category_news_featured,
			R.drawable.ico_filternews_normal
	);

	private final PhoneCategory category;
	private final int nameResource;
	private final int featuredNameResource;
	private final int iconResource;

	static {
		// Runs after all constants are built, so a missing or extra PhoneCategory constant fails
		// class initialization here.
		if (values().length != PhoneCategory.values().length)
			throw new IllegalStateException("PhoneCategory and CategoryResource is out of sync!");
	}
	
	
	/**
	 * The index is a CategoryResource ordinal, 0 for All through 8 for News; anything outside that
	 * range throws ArrayIndexOutOfBoundsException.
	 */
	public static PhoneCategory getCategory(int index) {
		return CategoryResource.values()[index].getCategory();
	}

	public static CategoryResource get(PhoneCategory category) {
		// Relies on the ordinals matching, so PhoneCategory.Music, ordinal 5, yields values()[5],
		// which is Music.
		return CategoryResource.values()[category.ordinal()];
	}

	private CategoryResource(int name, int featuredName, int icon) {
		// valueOf throws IllegalArgumentException if PhoneCategory has no constant of exactly this
		// name, including odd ones such as _24_7.
		category = PhoneCategory.valueOf(name());
		
		if (ordinal() != category.ordinal())
			throw new IllegalStateException("PhoneCategory and CategoryResource is out of sync!");
		
		nameResource = name;
		featuredNameResource = featuredName;
		iconResource = icon;
	}

	public PhoneCategory getCategory() {
		return category;
	}

	public int getNameResource(boolean featured) {
		return featured ? featuredNameResource : nameResource; 
	}
	
	public String getNameString(Context context, boolean featured) {
		return context.getString(getNameResource(featured));
	}
	
	public int getNameResource() {
		return nameResource;
	}

	public String getNameString(Context context) {
		return context.getString(nameResource);
	}
	
	public int getFeaturedNameResource() {
		return featuredNameResource;
	}

	public String getFeaturedNameString(Context context) {
		return context.getString(featuredNameResource);
	}

	public int getIconResource() {
		return iconResource;
	}
	
	public Drawable getDrawable(Context context) {
		return context.getResources().getDrawable(iconResource);
	}
}
