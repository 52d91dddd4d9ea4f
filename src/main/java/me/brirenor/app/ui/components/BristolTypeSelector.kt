package me.brirenor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.brirenor.app.R
import me.brirenor.app.data.model.BristolType
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.softGreen

/** The seven Bristol types as a list; the selected one is highlighted and shows its detail text. */
@Composable
fun BristolTypeSelector(selectedType: Int, onTypeSelect: (Int) -> Unit) {
    val selected = BristolType.fromInt(selectedType)
    val suffix = stringResource(R.string.bristol_type_suffix)
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.bristol_selector_title),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = coffee,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BristolType.entries.forEach { type ->
                val isSelected = type == selected
                val shape = RoundedCornerShape(14.dp)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(if (isSelected) softGreen.copy(alpha = 0.18f) else Color.White)
                        .border(
                            width = if (isSelected) 1.5.dp else 1.dp,
                            color = if (isSelected) softGreen else lightBrown.copy(alpha = 0.15f),
                            shape = shape,
                        )
                        .selectable(
                            selected = isSelected,
                            role = Role.RadioButton,
                            onClick = { onTypeSelect(type.type) },
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = type.emoji, fontSize = 24.sp)
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "${type.type}$suffix",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            color = coffee,
                        )
                        Text(
                            text = stringResource(type.lineRes),
                            fontSize = 12.sp,
                            color = lightBrown,
                        )
                        if (isSelected) {
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = stringResource(type.detailRes),
                                fontSize = 12.sp,
                                color = coffee,
                                lineHeight = 17.sp,
                            )
                        }
                    }
                    if (isSelected) {
                        Spacer(modifier = Modifier.width(8.dp))
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            tint = softGreen,
                        )
                    }
                }
            }
        }
    }
}
