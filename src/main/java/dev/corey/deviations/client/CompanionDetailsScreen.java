/*
 * Shows a companion's stats, status rows and order buttons, and sends each button press to the
 * server as a menu button id. The init method builds the buttons. The refresh method rewrites
 * their labels, tooltips and enabled states from the synced menu data. It runs after init, on
 * every container tick and on every frame, so the screen follows server changes without extra
 * calls. A two-step pack flow is kept in confirmingPack: the first Pack click arms it and disables
 * the other actions, then Confirm sends the pack id or Cancel disarms it. Bars and panels are
 * drawn in extractContents, and text is drawn in extractLabels.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.CompanionOrder;
import dev.corey.deviations.entity.CompanionTalents;
import dev.corey.deviations.entity.SecondaryJob;
import dev.corey.deviations.entity.SecondaryWorkMode;
import dev.corey.deviations.menu.CompanionDetailsMenu;
import dev.corey.deviations.menu.CompanionJobFeedback;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CompanionDetailsScreen extends AbstractContainerScreen<CompanionDetailsMenu> {
    /**
     * Colors are ARGB with full alpha in the top byte.
     */
    private static final int CREAM=0xFFFFF1D6,
            TEXT=0xFF493A2D,
            MUTED=0xFF70634E,
            COPPER=0xFFAB8054,
            WARNING=0xFFB66039;
    /**
     * Each string is one pixel row read by icon: '.' is skipped, '1' draws the dark outline, '3'
     * draws the lightened stat color, and any other char draws the stat color; row counts differ,
     * so icon heights differ.
     */
    private static final String[]
            HEART={".11..11.","12211221","12322221","12222221",".122221.","..1221..","...11..."},
            ENERGY={"....11..","...121..","..1221..",".12221..","12222211","1112221.","..1221..","..121...","..11...."},
            MOOD={".11..11.","12211221","12322221",".122221.","..1221..","...11...","...11...",".111111."},
            EXPERIENCE={"...11...","..1221..","11122111","12233221",".122221.","..1221..",".121121.",".11..11."};

    /**
     * Recreated on every init, and refresh dereferences them, so refresh must not run before init.
     */
    private Button work,follow,stay,feed,recall,settings,pack,done,perks,help;
    /**
     * True between the first and second Pack click; while set, every other action except Done is
     * disabled.
     */
    private boolean confirmingPack;
    /**
     * Last text given to each tooltip, so a new Tooltip is built only when the text changes.
     */
    private String lastPerksTooltip="",lastFeedTooltip="",lastFeedbackTooltip="";

    public CompanionDetailsScreen(CompanionDetailsMenu menu,Inventory inventory,Component title) { super(menu,inventory,title,320,240); }

    @Override
    protected void init() {
        super.init();
        // The buttons are rebuilt here without tooltips, so the caches must be cleared or the
        // equality checks in refresh would skip setting them.
        lastPerksTooltip="";
        lastFeedTooltip="";
        lastFeedbackTooltip="";
        // Clicking only focuses the button; its content is the feedback tooltip that refresh sets.
        help=addRenderableWidget(HearthButton.create("?",leftPos+210,topPos+7,18,20,button->setFocused(button)));
        perks=action("Talents",232,7,76,CompanionDetailsMenu.PERKS_BUTTON);
        ((HearthButton)perks).tone(HearthButton.Tone.MOSS);
        work=action("Work",12,174,92,CompanionDetailsMenu.WORK_BUTTON);
        work.setTooltip(Tooltip.create(Component.literal(menu.kind()==CompanionKind.RANGER
                ?"Guard the Bondstone and protect the area around it."
                :"Resume work using this companion's settings around the Bondstone.")));
        follow=action("Follow",114,174,92,CompanionDetailsMenu.FOLLOW_BUTTON);
        follow.setTooltip(Tooltip.create(Component.literal(menu.kind()==CompanionKind.RANGER
                ?"Follow you and provide ranged support."
                :"Follow you while resource collection is paused.")));
        stay=action("Stay",216,174,92,CompanionDetailsMenu.STAY_BUTTON);
        stay.setTooltip(Tooltip.create(Component.literal("Wait at the spot where you give the order.")));
        // Feed and recall start with empty labels that refresh fills in.
        feed=action("",12,196,92,CompanionDetailsMenu.FEED_BUTTON);
        feed.setTooltip(Tooltip.create(Component.literal("Feeds favorite food from your inventory to restore energy and mood.")));
        recall=action("",114,196,92,CompanionDetailsMenu.RECALL_BUTTON);
        settings=action("Job settings",216,196,92,CompanionDetailsMenu.SETTINGS_BUTTON);
        pack=addRenderableWidget(HearthButton.create("Pack into core",leftPos+12,topPos+218,194,20,button->{
            // The first click only arms confirmation; only a second click while armed sends
            // PACK_BUTTON.
            if(confirmingPack) send(CompanionDetailsMenu.PACK_BUTTON); else { confirmingPack=true; refresh(); }
        }).tone(HearthButton.Tone.DANGER));
        done=addRenderableWidget(HearthButton.create("Done",leftPos+216,topPos+218,92,20,button->{
            // Done doubles as the cancel button while packing is armed.
            if(confirmingPack){confirmingPack=false;refresh();} else onClose();
        }));
        // Runs once before the first frame so the empty labels and enabled states are set.
        refresh();
    }

    /**
     * Positions are offsets from the panel origin, height is fixed at 20, and a click sends the
     * given id.
     */
    private Button action(String text,int x,int y,int width,int id) {
        return addRenderableWidget(HearthButton.create(text,leftPos+x,topPos+y,width,20,button->send(id)));
    }

    /**
     * Sends the container id and button id to the server; nothing is sent while gameMode is null.
     */
    private void send(int id) { if(minecraft.gameMode!=null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId,id); }

    private void refresh() {
        help.active=!confirmingPack;
        String feedbackTooltip=feedbackHelp();
        if(!feedbackTooltip.equals(lastFeedbackTooltip)){
            help.setTooltip(Tooltip.create(Component.literal(feedbackTooltip)));
            lastFeedbackTooltip=feedbackTooltip;
        }
        // For example, 3 available points gives "Talents (3)".
        perks.setMessage(Component.literal(menu.availablePerks()>0
                ?"Talents ("+menu.availablePerks()+")":"Talents"));
        perks.active=!confirmingPack;
        String perksTooltip="Earn one talent point per level. Build three connected branches, rank up abilities, or reset to try another build.\n"
                +"Health: +"+menu.healthBonus()+" / Work rate: "+workRate()
                +(menu.kind()==CompanionKind.RANGER
                ?" / Arrows: +"+menu.arrowDamageBonusPercent()+"% damage":"")
                +"\nEnergy: +"+menu.energyCapacityBonus()+" / Rest recovery: +"
                +menu.recoverySpeedBonusPercent()+"%";
        if(!perksTooltip.equals(lastPerksTooltip)){
            perks.setTooltip(Tooltip.create(Component.literal(perksTooltip)));
            lastPerksTooltip=perksTooltip;
        }
        refreshOrder(work,CompanionOrder.WORK,"Work");
        refreshOrder(follow,CompanionOrder.FOLLOW,"Follow");
        refreshOrder(stay,CompanionOrder.STAY,"Stay");
        feed.setMessage(Component.literal(trailSnack()?"Feed food":"Feed "+foodShort()));
        String feedTooltip=trailSnack()
                ?"Feeds wheat or an apple from your inventory. Trail Snack restores 20 energy and 20 mood with either food."
                :"Feeds favorite food from your inventory to restore energy and mood.";
        if(!feedTooltip.equals(lastFeedTooltip)) {
            feed.setTooltip(Tooltip.create(Component.literal(feedTooltip)));
            lastFeedTooltip=feedTooltip;
        }
        // && binds tighter than ||, so the Fisher clause is a third alternative: food is offered
        // when energy is below max, or mood is below 100, or a Fisher with talent 7 ranked is
        // below max health.
        feed.active=!confirmingPack && menu.foodCount()>0 && (menu.energy()<menu.maxEnergy()||menu.mood()<100
                || menu.kind()==CompanionKind.FISHER
                && CompanionTalents.rank(menu.talentRanks(),7)>0
                && menu.health()<menu.maxHealth());
        recall.setMessage(Component.literal(menu.paused()?"Resume":"Recall to rest"));
        // Resume is always possible while paused; recalling otherwise needs an available home.
        recall.active=!confirmingPack && (menu.paused()||menu.homeAvailable());
        settings.active=!confirmingPack && menu.settingsAvailable();
        pack.setMessage(Component.literal(confirmingPack?"Confirm pack":"Pack into core"));
        done.setMessage(Component.literal(confirmingPack?"Cancel packing":"Done"));
    }

    private void refreshOrder(Button button,CompanionOrder order,String label) {
        boolean selected=menu.order()==order;
        button.setMessage(Component.literal(label));
        ((HearthButton)button).selected(selected);
        // The button for the current order stays disabled unless the companion is paused, so it
        // can only be re-sent to resume.
        button.active=!confirmingPack && (!selected||menu.paused());
    }

    /**
     * Keeps the buttons current even on ticks where no frame is drawn.
     */
    @Override protected void containerTick() { super.containerTick(); refresh(); }

    @Override
    public void extractContents(GuiGraphicsExtractor g,int mouseX,int mouseY,float partialTick) {
        // Also refreshes per frame, so state changes show between ticks.
        refresh();
        HearthUi.frame(g,leftPos,topPos,imageWidth,imageHeight);
        HearthUi.header(g,leftPos,topPos,imageWidth,32);
        HearthUi.soft(g,leftPos+10,topPos+7,24,22,0xFFDBD6AC);
        HearthUi.soft(g,leftPos+11,topPos+8,22,20,0xFFF5EACF);
        HearthUi.paper(g,leftPos+9,topPos+34,302,65);
        HearthUi.paper(g,leftPos+9,topPos+100,302,49);
        // y takes 111 and 131, which gives two light stripes behind the Carrying and Range rows.
        for(int y=111;y<148;y+=20) g.fill(leftPos+11,topPos+y,leftPos+309,topPos+y+10,0xFFEDE0C1);
        g.fill(leftPos+9,topPos+150,leftPos+311,topPos+173,0xFF4E654C);
        stat(g,39,menu.health(),menu.maxHealth(),0xFFD9857B,HEART);
        stat(g,54,menu.energy(),menu.maxEnergy(),0xFFD8B35C,ENERGY);
        stat(g,69,menu.mood(),100F,0xFF8FA971,MOOD);
        // At level 20 the XP bar is fed 1/1 so it shows full.
        boolean maximumLevel=menu.level()==20;
        stat(g,84,maximumLevel?1F:menu.experienceInLevel(),
                maximumLevel?1F:menu.experienceToNextLevel(),0xFFB0A0C6,EXPERIENCE);
        g.fill(leftPos+12,topPos+172,leftPos+308,topPos+173,COPPER);
        // Widgets are drawn after the panels so the buttons sit on top, and the core item is drawn
        // last, over the header.
        super.extractContents(g,mouseX,mouseY,partialTick);
        g.item(new ItemStack(core()),leftPos+14,topPos+10);
        // Hovering the green footer strip shows the same help text as the ? button, except while
        // packing is armed.
        if(!confirmingPack && mouseX>=leftPos+12 && mouseX<leftPos+308
                && mouseY>=topPos+150 && mouseY<topPos+172){
            g.setTooltipForNextFrame(Component.literal(feedbackHelp()),mouseX,mouseY);
        }
    }

    /**
     * The bar holds ten 12-pixel cells 14 apart, and amount is the fill in cells from 0 to 10. For
     * example, value 7 of 20 gives 3.5: cells 0 to 2 are full, cell 3 gets round(0.5*12)=6 pixels,
     * and the rest stay empty. A maximum of 0 leaves the bar empty.
     */
    private void stat(GuiGraphicsExtractor g,int y,float value,float maximum,int color,String[] icon) {
        icon(g,leftPos+14,topPos+y+1,icon,color);
        int x=leftPos+88,sy=topPos+y;
        g.fill(x,sy,x+142,sy+12,0xFFE1D1AF);
        g.outline(x,sy,142,12,0xFFB49C74);
        float amount=maximum>0F?Math.clamp(value/maximum,0F,1F)*10F:0F;
        for(int i=0;i<10;i++){
            int sx=x+2+i*14;
            g.fill(sx,sy+2,sx+12,sy+10,0xFFEEE2C5);
            int pixels=Math.round(Math.clamp(amount-i,0F,1F)*12F);
            if(pixels>0){
                g.fill(sx,sy+2,sx+pixels,sy+10,color);
                // Adds a one-pixel highlight along the top of the filled part.
                g.fill(sx,sy+2,sx+pixels,sy+3,lighten(color));
            }
        }
    }

    private void icon(GuiGraphicsExtractor g,int x,int y,String[] pixels,int color) {
        for(int row=0;row<pixels.length;row++) for(int column=0;column<pixels[row].length();column++){
            char pixel=pixels[row].charAt(column);
            if(pixel!='.') g.fill(x+column,y+row,x+column+1,y+row+1,
                    pixel=='1'?0xFF66563C:pixel=='3'?lighten(color):color);
        }
    }

    /**
     * Adds 35 to each channel, capped at 255, and forces full alpha. For example, 0xFFD9857B
     * becomes 0xFFFCA89E.
     */
    private static int lighten(int color) {
        int r=Math.min(255,((color>>16)&255)+35),
                green=Math.min(255,((color>>8)&255)+35),
                b=Math.min(255,(color&255)+35);
        return 0xFF000000|(r<<16)|(green<<8)|b;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g,int mouseX,int mouseY) {
        // Title and subtitle are cut with an ellipsis to fit 164 pixels beside the core item.
        g.text(font,shorten(title.getString(),164),42,8,CREAM,false);
        g.text(font,shorten(role()+"  |  Level "+menu.level()+"/20",164),
                42,21,0xFFDCE2C7,false);
        statLabel(g,"Health",41,number(menu.health())+"/"+number(menu.maxHealth()));
        statLabel(g,"Energy",56,menu.energy()+"/"+menu.maxEnergy());
        statLabel(g,"Mood",71,menu.mood()+"/100");
        statLabel(g,"XP",86,menu.level()==20?"MAX"
                :menu.experienceInLevel()+"/"+menu.experienceToNextLevel());
        // Activity turns to the warning color when the feedback wants attention or the home is
        // unavailable.
        row(g,"Activity",menu.activity(),102,
                menu.feedback().attention() || !menu.homeAvailable()?
                        WARNING:TEXT);
        String cargo=menu.cargoCount()+" items / "+menu.cargoSlots()+" of 9 slots";
        if(menu.kind()==CompanionKind.FARMER) cargo+=" / "+menu.reservedSupplies()+" supplies reserved";
        row(g,"Carrying",cargo,111,TEXT);
        BlockPos home=menu.home();
        // A null home shows a fixed message; a linked but unavailable home keeps its coordinates
        // with an "Unavailable: " prefix.
        String homeText=home==null?"No Bondstone linked"
                :(menu.homeAvailable()?"":"Unavailable: ")+home.getX()+", "+home.getY()+", "+home.getZ();
        row(g,"Home",homeText,121,menu.homeAvailable()?TEXT:WARNING);
        // A Ranger that is not working, or is set to main-only work, labels the row as Duty
        // instead of Range.
        boolean rangerDuty=menu.kind()==CompanionKind.RANGER
                && (menu.order()!=CompanionOrder.WORK
                || menu.secondaryMode()==SecondaryWorkMode.PRIMARY);
        row(g,rangerDuty?"Duty":"Range",rangeDetail(),131,TEXT);
        row(g,"Favorite",foodFull()+" ("+menu.foodCount()+" in your pack)",141,TEXT);
        // Same mapping as in feedbackHelp; the switch covers every mode, so a new mode must be
        // added in both places.
        String preference=switch(menu.secondaryMode()){
            case AUTO->"Automatic";
            case PRIMARY->"Main only";
            case SECONDARY->"Side only";
        };
        // While packing is armed, the two footer lines are replaced with a warning and the confirm
        // hint.
        g.text(font,shorten(confirmingPack?"Packing drops cargo and supplies nearby."
                        :"Next: "+menu.feedback().nextStep(),296),
                12,152,confirmingPack?0xFFFFCA8E:CREAM,false);
        g.text(font,shorten(confirmingPack?"Click Confirm pack to continue."
                        :"Jobs: "+preference+" - change in Job settings",296),
                12,162,confirmingPack?0xFFFFCA8E:0xFFDCE2C7,false);
    }

    private void statLabel(GuiGraphicsExtractor g,String name,int y,String value) {
        g.text(font,name,28,y,TEXT,false);
        // Values are right-aligned to x 308.
        g.text(font,value,308-font.width(value),y,TEXT,false);
    }

    private void row(GuiGraphicsExtractor g,String name,String value,int y,int color) {
        g.text(font,name,12,y,MUTED,false);
        g.text(font,shorten(value,232),76,y,color,false);
    }

    /**
     * Returns the text unchanged when it fits; otherwise it cuts it to leave room for "..." so the
     * result still fits the width.
     */
    private String shorten(String text,int width) {
        if(font.width(text)<=width) return text;
        return font.plainSubstrByWidth(text,width-font.width("..."))+"...";
    }

    /**
     * Whole values print as integers and others with one decimal; Locale.ROOT keeps '.' as the
     * separator. For example, 20.0 gives "20" and 17.5 gives "17.5".
     */
    private static String number(float value) {
        return value==(int)value ? Integer.toString((int)value)
                : String.format(Locale.ROOT,"%.1f",value);
    }

    /**
     * For example, a workRatePercent of 125 gives "1.25x".
     */
    private String workRate() {
        return String.format(Locale.ROOT,"%.2fx",
                menu.workRatePercent()/100.0);
    }

    private String secondaryName() {
        return SecondaryJob.forKind(menu.kind()).title();
    }

    /**
     * Builds the multi-line text shared by the ? tooltip and the footer hover: activity, next step
     * and detail, then the job preference and side job.
     */
    private String feedbackHelp() {
        CompanionJobFeedback feedback=menu.feedback();
        String activity=menu.activity();
        String nextStep=feedback.nextStep();
        String detail=feedback.detail();
        String preference=switch(menu.secondaryMode()){
            case AUTO->"Automatic";
            case PRIMARY->"Main only";
            case SECONDARY->"Side only";
        };
        return activity+"\nNext: "+nextStep+"\n"+detail+"\n\n"
                +"Job preference: "+preference+".\n"
                +"Side job: "+secondaryName()+". "
                +secondaryDescription();
    }

    private String secondaryDescription() {
        return SecondaryJob
                .forKind(menu.kind()).description();
    }

    private String rangeDetail() {
        if(menu.kind()==CompanionKind.RANGER
                && menu.order()!=CompanionOrder.WORK) {
            return menu.order()==CompanionOrder.FOLLOW
                    ?"Follow and protect you":"Wait at the chosen spot";
        }
        // The side job radius is capped at 16. For example, radius 24 in AUTO mode shows "Main: 24
        // / Side: 16 blocks".
        int sideRadius=Math.min(16,menu.radius());
        return switch(menu.secondaryMode()) {
            case AUTO->"Main: "+menu.radius()+" / Side: "
                    +sideRadius+" blocks";
            case PRIMARY->menu.kind()==CompanionKind.RANGER
                    ?"Guard "+menu.radius()+" blocks around home"
                    :menu.radius()+" blocks around the Bondstone";
            case SECONDARY->sideRadius+" blocks around the Bondstone";
        };
    }

    /**
     * Each switch below is exhaustive over CompanionKind, so a new kind needs a case in each one.
     */
    private String role() { return switch(menu.kind()){ case MINER->"Miner"; case BEAVER->"Woodcutter"; case FARMER->"Farmer"; case RANGER->"Ranger"; case FISHER->"Fisher"; }; }

    private String foodShort() { return switch(menu.kind()){ case MINER->"bread"; case BEAVER->"wheat"; case FARMER->"carrot"; case RANGER->"berries"; case FISHER->"cod"; }; }

    /**
     * True only for a Beaver with talent 4 ranked, which switches the feed label, tooltip and
     * favorite text.
     */
    private boolean trailSnack() {
        return menu.kind()==CompanionKind.BEAVER
                && CompanionTalents.rank(menu.talentRanks(),4)>0;
    }

    private String foodFull() {
        // Kinds without a special case capitalize their short name, so "bread" becomes "Bread".
        return trailSnack()?"Wheat / apples"
                :menu.kind()==CompanionKind.RANGER?"Sweet berries"
                :menu.kind()==CompanionKind.FISHER?"Raw cod"
                :foodShort().substring(0,1).toUpperCase(Locale.ROOT)+foodShort().substring(1);
    }

    /**
     * The item drawn in the header slot.
     */
    private Item core() { return switch(menu.kind()){ case MINER->Deviations.MINING_RAT_CORE; case BEAVER->Deviations.LOGGING_BEAVER_CORE; case FARMER->Deviations.FARM_RABBIT_CORE; case RANGER->Deviations.RANGER_FOX_CORE; case FISHER->Deviations.FISHING_OTTER_CORE; }; }
}
