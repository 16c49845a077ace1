/**
 * Maps a numeric text id to a fixed English string through one switch over sparse ids; ids in the
 * gaps go to the default.
 */
public class TextTable {
   // the English texts; messages drawn with the bitmap font use only A-Z, space and '.'
   public static String get(int id) {
      switch(id) {
      case 0:
         return "TENNIS";
      case 1:
         return "OK";
      case 2:
         return "QUIT";
      case 3:
         return "PRESS 5";
      case 5:
         return "CPU";
      case 6:
         return "YOU";
      case 23:
         return "TRAINING";
      case 41:
         return "EXHIBITION";
      case 88:
         return "SERVE";
      case 89:
         return "VOLLEY";
      case 90:
         return "FOREHAND";
      case 91:
         return "SMASH";
      case 92:
         return "BACKHAND";
      case 93:
         return "SKILLS";
      case 117:
         // The %U marker comes back unchanged, since this method fills in nothing.
         return "MATCH %U";
      case 118:
         return "SEMI-FINAL";
      case 119:
         return "FINAL";
      case 147:
         return "DEUCE";
      case 148:
         return "REPLAY";
      case 149:
         return "GAME POINT";
      case 151:
         return "MATCH POINT";
      case 153:
         return "YOU WIN";
      case 154:
         return "YOU LOSE";
      // Any unlisted id, such as 4 or 150, returns an empty string instead of throwing.
      default:
         return "";
      }
   }
}
