/*
 * Pairs a category id and display name with an icon resource, and builds such categories from
 * JSON, from a plain BaseCategory, or from an id resolved to a localized name. The nested enum
 * maps each base category id to a string resource, and getName searches it to replace a fallback
 * name. DEFAULT_CATEGORY is mutable: the category selector overwrites it at run time once its list
 * reports the default.
 */
package tv.velbedex.list;

import android.content.Context;

import org.json.JSONObject;

import quince.Optional;
import quince.Preconditions;

import tv.velbedex.list.provider.CategoryProvider;
import tv.velbedex.list.searchparams.BaseCategory;
import tv.velbedex.velbedex.R;

public class Category extends BaseCategory {
	public static final int DEFAULT_ICON = R.drawable.ico_filterdefault_normal;
	public final int iconRes;
	public static Category DEFAULT_CATEGORY = new Category(BaseCategory.DEFAULT_CATEGORY.id, "All", R.drawable.navigation_all_icon_selector);

	public enum CategoryWithName {
		all(BaseCategoryId.all ,R.string.category_all),
		entertainment(BaseCategoryId.entertainment, R.string.category_entertainment),
		sports(BaseCategoryId.sports, R.string.category_sports),
		animals(BaseCategoryId.animals, R.string.category_animals),
		music(BaseCategoryId.music, R.string.category_music),
		how_to(BaseCategoryId.how_to, R.string.category_how_to),
		gaming(BaseCategoryId.gaming, R.string.category_gaming),
		religion(BaseCategoryId.religion, R.string.category_religion),
		events(BaseCategoryId.events, R.string.category_events),
		technology(BaseCategoryId.technology, R.string.category_technology),
		news(BaseCategoryId.news, R.string.category_news),
		allweek_24_7_broadcasts(BaseCategoryId.allweek_24_7_broadcasts, R.string.category_24_7)
		;
		
		final int nameResourceId;
		final String id;
		final BaseCategoryId realId;

		CategoryWithName(BaseCategoryId realId, int nameResourceId) {
			// Each constant must carry the same name as its BaseCategoryId. Together with the
			// equal-count check in the static block, this gives every base id exactly one display
			// name.
			Preconditions.checkArgument(realId.name() == name());
			
			this.id = realId.realName();
			this.nameResourceId = nameResourceId;
			this.realId = realId;
		}
		static {
			Preconditions.checkArgument(BaseCategoryId.values().length == CategoryWithName.values().length);
		}
	}

	/**
	 * Returns the argument itself when it is already a Category; otherwise it copies the id and
	 * name and gives them DEFAULT_ICON.
	 */
	public static Category valueOf(BaseCategory category) {
		if (category instanceof Category) {
			return (Category) category;
		}
		return new Category(category.id, category.name, DEFAULT_ICON);
	}

	/**
	 * Compares ids case-insensitively and stops at the first match; with no match, the caller's
	 * defaultValue comes back unchanged.
	 */
	private static String getName(Context context, String id, String defaultValue) {
		for (CategoryWithName c : CategoryWithName.values()) {
			if (id.equalsIgnoreCase(c.id)) {
				defaultValue = context.getString(c.nameResourceId);
				break;
			}
		}
		return defaultValue;
	}
	
	/**
	 * Absent when the base parse yields nothing; otherwise the icon comes from CategoryProvider,
	 * looked up by the parsed id.
	 */
	public static Optional<Category> fromJson(JSONObject json) {
		Optional<BaseCategory> baseCategory = BaseCategory.baseCategoryFromJson(json);
		
		if (baseCategory.isPresent()) {
			final BaseCategory bc = baseCategory.get();
			
			final int categoryIcon = CategoryProvider.getCategoryIcon(bc.id);
			final Category category = new Category(bc, categoryIcon);
			
			return Optional.of(category);
		}
		else {
			return Optional.absent();
		}
	}

	public Category(Context context, String id, String defaultValue, int iconResource) {
		this(id, getName(context, id, defaultValue), iconResource);
	}

	/**
	 * Used by fromJson to keep the parsed id and name while attaching the looked-up icon.
	 */
	private Category(BaseCategory baseCategory, int iconResource) {
		this(baseCategory.id, baseCategory.name, iconResource);
	}
	
	private Category(String id, String name, int iconResource) {
		super(id, name);
		this.iconRes = iconResource;
	}
	
}
