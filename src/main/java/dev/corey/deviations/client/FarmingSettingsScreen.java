/*
 * Farming job settings screen. createControls builds the buttons once, and refreshControls
 * restates every label, highlight and enabled flag from the FarmingSettingsMenu values. The mode
 * index decides which controls are usable: plant-only (1) disables the harvest toggles, and
 * harvest-only (2) disables crop choice, watering and bone meal. The secondary work mode disables
 * the watering, composting and bone meal toggles. labels and items draw a short summary or an
 * expanded view depending on the inherited more flag.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.FarmCrop;
import dev.corey.deviations.entity.SecondaryWorkMode;
import dev.corey.deviations.menu.FarmingSettingsMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class FarmingSettingsScreen
	extends JobSettingsScreen<FarmingSettingsMenu>
{
	/**
	 * Both arrays are indexed by FarmCrop ordinal, so FarmCrop must have at most four constants.
	 */
	private final HearthButton[] crops=new HearthButton[4];
	private final HearthButton[] harvest=new HearthButton[4],modes=new HearthButton[3];
	private HearthButton watering,composting,boneMeal;

	public FarmingSettingsScreen(FarmingSettingsMenu menu,Inventory inv,Component title)
	{
		super(menu,inv,title,CompanionKind.FARMER,menu::radius,100);
	}

	@Override protected void createControls()
	{
		// Name order matches the mode indices 0, 1 and 2 that refreshControls compares with
		// menu.mode().
		String[] names={"Plant & harvest","Plant only","Harvest only"};
		for(int i=0;i<3;i++)
		modes[i]=button(false,names[i],12+i*100,128,96,20+i);
		tip(modes[0],"Plant empty farmland, harvest selected mature crops, and replant. Uses real planting stock.");
		tip(modes[1],"Plant empty farmland and water young crops; leave existing crops unharvested.");
		tip(modes[2],"Harvest selected mature crops. Leave empty soil and skip watering.");
		for(FarmCrop c:FarmCrop.values())
		{
			int i=c.ordinal();
			// Crop i sits at x=12+75i, so ordinal 2 lands at x=162. Crop buttons take values 10 to
			// 13 and harvest toggles take 0 to 3.
			crops[i]=button(false,c.label,12+i*75,164,71,10+i);
			harvest[i]=button(true,"",12+i*75,51,71,i);
		}
		watering=button(false,"",12,188,144,40);
		tip(watering,"Refills at reachable water and tends young crops between planting and harvesting. Harvest only and Side only skip watering.");
		composting=button(true,"",12,181,144,41);
		tip(composting,"Rich Compost unlocks composting surplus Bondstone seeds while keeping sixteen per type. Compost Circle speeds it up. Each insertion uses one seed and one base energy.");
		boneMeal=button(true,"",164,181,144,42);
		tip(boneMeal,"Bloom Tender uses actual Bondstone bone meal on selected young crops. Only real growth spends bone meal and energy. Harvest only skips fertilizing.");
	}

	@Override protected void refreshControls()
	{
		for(int i=0;i<3;i++)
		chosen(modes[i],menu.mode()==i);
		for(FarmCrop c:FarmCrop.values())
		{
			int i=c.ordinal();
			chosen(crops[i],menu.cropId()==i);
			// The current crop stays disabled so it cannot be picked again, and every crop button
			// is disabled in harvest-only mode.
			crops[i].active=menu.mode()!=2&&menu.cropId()!=i;
			// Toggle state is the crop's bit in the mask; a mask of 15 is treated as all crops in
			// labels.
			boolean on=(menu.mask()&c.bit())!=0;
			harvest[i].setMessage(Component.literal((on?"[x] ":"[ ] ")+c.label));
			harvest[i].selected(on);
			harvest[i].active=menu.mode()!=1;
		}
		watering.setMessage(Component.literal("Water crops: "+(menu.wateringEnabled()?"On":"Off")));
		watering.selected(menu.wateringEnabled());
		watering.active=menu.mode()!=2&&menu.secondaryMode()!=SecondaryWorkMode.SECONDARY;
		// Composting and bone meal read Off while canCompost or canFertilize is false, even if the
		// stored flag is on.
		composting.setMessage(Component.literal("Composting: "+(menu.canCompost()&&
			menu.compostingEnabled()?"On":"Off")));
		composting.selected(menu.canCompost()&&menu.compostingEnabled());
		composting.active=menu.canCompost()&&menu.secondaryMode()!=SecondaryWorkMode.SECONDARY;
		boneMeal.setMessage(Component.literal("Use bone meal: "+
			(menu.canFertilize()&&menu.boneMealEnabled()?"On":"Off")));
		boneMeal.selected(menu.canFertilize()&&menu.boneMealEnabled());
		boneMeal.active=menu.canFertilize()&&menu.mode()!=2&&menu.secondaryMode()!=SecondaryWorkMode.SECONDARY;
	}

	@Override protected void labels(GuiGraphicsExtractor g)
	{
		// The summary view draws the crop heading, the harvest count and the water line, then
		// returns before the expanded-view text.
		if(!more)
		{
			text(g,menu.mode()==2?"Plant crop (not used)":"Plant crop",12,153);
			// Any mask other than 15 shows its set-bit count; for example, 6 gives "2 types".
			muted(g,"Harvest: "+(menu.mode()==1?"not used":menu.mask()==15?"all crops":
				Integer.bitCount(menu.mask())+" types"),158,153);
			muted(g,"Water: "+menu.waterCharges()+" / "+menu.waterCapacity(),166,194);
			return;
		}
		text(g,"Crops to harvest when mature",12,35);
		text(g,"Planting stock carried by Clover",12,88);
		muted(g,"Keep more planting stock in the Bondstone.",12,125);
		muted(g,"Clover needs existing farmland.",12,143);
		muted(g,"Planting and harvest come before watering.",12,160);
	}

	@Override protected void items(GuiGraphicsExtractor g)
	{
		// Seed icons with stock counts are drawn only in the expanded view, in columns 75 px
		// apart, with each count 20 px right of its icon.
		if(more)
		for(FarmCrop c:FarmCrop.values())
		{
			int i=c.ordinal(),x=leftPos+15+i*75;
			g.item(new ItemStack(c.seed),x,topPos+102);
			g.text(font,Integer.toString(menu.supplyCount(c)),x+20,topPos+106,0xFF493A2D,false);
		}
	}
}
