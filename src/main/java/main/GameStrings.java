/*
 * Holds the game's fixed text as constant arrays: app info, help pages, the opening story,
 * tutorial and story dialogue, soft-key labels and assorted wording. Long passages are already
 * broken into lines of about 25 characters, with trailing spaces kept. Position inside each array
 * is the only structure, so inserting an element shifts every later index.
 */
package main;

/**
 * Interface fields are implicitly public, static and final, so any implementing class can use
 * these names unqualified.
 */
public interface GameStrings 
{  
    public final static String[] APP_INFO_STRING = 
    {"Streets of Rage","1.0.0","© Example Games"};
    /**
     * Nine help pages of 7 to 13 lines each, so use each page's own length; empty strings are
     * blank rows between sections.
     */
    public final static String[][] aHelpString = 
    {{"■GAME START","Defeat Mr.X in the story ","mode within 6 Stages!","","■STAGE SELECT","Select any passed stage ","to practice your skill. ","But the score is not ","going to be counted in ",
      "to the high-score ranking ","under this mode.",""},
      {"■TUTORIAL","Our trusty friend Adam ","would teach you basic ","control in the game.","","■RANKING","Skim the high score,break ","the record and view the ","rank.","","■OPTIONS","Configure game settings."},
      {"※Game pause and resume","System would replace the ","existing save date after ","each stage has been  ","passed.Choose “RETRY” to ","play the game from the ","start of the paused stage."},
      {"[FAULT JUDGMENT]","One life loses under the ","conditions below:","Any mistake would cause a ","game over when no life ","remains.","·HP falls lower than ","empty after being ","attacked.","·Fall into a trap or fall ","out the screen","·Time over",""},
      {"[CONTINUE]","You have three ","opportunities to ","challenge the level again ","when game is over.","","※Please note your score ","would be reset.",""},
      {"[CONTROL]","■Move:hold↑/→/↓/←","■Attack:press←/→","■Restraint:move and keep ","close to the opponent.","You can perform more ","moves later:","·Throw:←/→","·Turn:↑","·Release:↓·↓","■Jump attack:↑·↑,0key"},
      {"■Super Attack:double ","press center key","→HP drained when being ","hit.","■SP attack:right soft key","Eliminate all enemies in ","the screen!","※Can not be used when the ","storage is empty.","",""},
      {"[COMBO]","Attack style would ","change according to ","different combo orders.","The aim is to become a ","combo master!","","[PAUSE]","Press left soft key to ","make Pause.",""},
      {"[ITEM]","Items that offer extra HP ","or weapons are concealed ","in each stage. Be aware ","that some of them would ","surprise you though.","●Pick up items:center key","●Weapon attack:Press←/→","●Weapon drop:↓·↓"}};
    /**
     * Runs of empty strings add blank rows between paragraphs, so removing them changes the
     * spacing.
     */
    public final static String[] aOpeningString = 
    {"The peaceful days people ","eulogized has been over.","","Mr.X,a man comes from the ","east,after establishing a ","union of dark enterprises,","has expanded his power ","rapid within several years. ","The whole city has been ","flooded with violence and ","crime degenerating to an ","anarchic region.","","","","","Futhermore,the union has ","bribed the police and made ","them puppets under their ","control.","","The public order gets  ","worse everyday,hope seems ","to have faded away from ","citizens's eyes...","","","","Eventually,three brave ","young man step forward!","Their names are-Axel, ","Blaze and Adam.","","Once were police officers,","they had seen through the ","corrupted police authority ","and had sworn to defeat ","Mr.X and his union till ","the end.","","","They use their body as ","weapons.","","","","Put all their counter on ","their fists.","Now,the legend battle is ","going to being."};
    
    /**
     * Indexed as [stage][message][line], and every message has exactly three lines, padded with
     * empty strings. Each stage's message list ends with a null element and the outer array ends
     * with a null stage, so any loop over these arrays must test for null before reading.
     */
    public final static String[][][] aTutorialString = 
    {{{"Hey! How are you? I'm ","Adam,your best partner!",""},{"Let's talk about basic ","game control and life!",""},{"First,you need to move,","just press and hold ","↑/↓/←/→!"},{"Then press ←/→ ","to attack,my brother!",""},{"Let's move to that red ","cone and hit it with your ","iron punch!!"},null},
      {{"Great man! That is easy","right?",""},{"Now we shall move onto ","combo attack!",""},{"Keep pressing the key ","after you attack hits.",""},{"Press ←,←,←,←,← to get ","rid of those poor guys.",""},null},
      {{"That's right!!","",""},{"What do you think?","Cool,isn'it?",""},{"Press and hold the same","D-pad could perform a ","combo!!"},{"press ↑ or ↓ during a ","combo to perform a ","combo variation."},{"Go find yourself the ","hidden combo moves!",""},{"At last,the Super ","Attack would save you in ","a crisis!"},{"This cool move would ","sweep all enemies aound ","you."},{"Double press the center ","key to start the move!",""},{"But your HP would be  ","drained after enemies ","are being hit..."},{"So use it ","wisely,brother!",""},null},
      {{"Ooh~!","",""},{"That's it!!!","",""},{"O~~ yeah,finally the ","basic control turorial is ","over,drive me crazy! "},{"Now you can beat some ","enemies using what I've ","taught you!"},{"Good bye","handsome!",""},null},
      null};
    /**
     * Entry 0 is null and must be skipped; entries 1 to 3 each hold three caption lines.
     */
    public final static String[][] aTutorialTitle = 
    {null,{"(Move:Press and hold","D-pad)","(Attack:Press ←/→ )"},{"(Move close to an enemy","and press←,←,←,←,←","to a combo)"},{"(Emergent evasion:","Double press center key)",""}};
    
    /**
     * Index 0 is Yes and index 1 is No.
     */
    public final static String[] aYesNoString = 
    {"Yes","No"};
    /**
     * This and the next four dialogue arrays each hold exactly three lines, padded with empty
     * strings.
     */
    public final static String[] aGameRetryString = 
    {"WELL DONE!!! WOULD YOU","LIKE TO BECOME MY","SUBORDINATE?"};
    public final static String[] aGameRefuseString = 
    {"Or you'd prefer death?","Then let me help you!",""};
    public final static String[] aGameAcceptString = 
    {"Wow,that's good.","Kneel down before me!!",""};
    public final static String[] aRecruitString = 
    {"In the exchange of ","others sorrow...",""};
    public final static String[] aEndingPartOne = 
    {"The blood distained on ","that fist could never be ","wiped clean..."};
    /**
     * Twenty labels looked up by position; entries 0 and 15 are empty.
     */
    public final static String[] aSoftKeyString = 
    {"","Yes","No","Sound Off","Sound Low","Sound Mid","Sound High","Pause","Continue","Back","Retry","Title","Web","登陆","Quit","","SP","Skip","Vib On","Vib Off"};
    /**
     * Mixes whole labels with fragments such as "(Stage ", "/Role " and ")" meant to be joined
     * with other values; entry 11 uses double spaces to line up ranking columns.
     */
    public final static String[] aWordingStrings = 
    {"Loading","Axel","Blaze","(Stage ","/Role ",")","End the game,","all right?","Yes","No","High-Score","Rank  Score  St  Lv  Role","Resume the game","Return to the title","Help","End the game and ","",
      " has become the ","leader with a huge ","return to the title?","amount of fortune."};
}
